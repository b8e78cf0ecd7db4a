/*
 * Looks up place information for photos in pages of up to twenty and stores it in PhotoModel. Each
 * run needs NetModel login state 2. It then takes a page of md5s with coordinates from
 * getPhotoNoneGpsQuery and sends them as URL-encoded JSON in an HTTP GET. The nested JSON reply
 * becomes a PoiInfo and a group name per md5, which go to onPhotoGpsUpdate before notifyRerun
 * schedules the next page. When no photos are left, replenishPoiGroup decides between running
 * again and finishing. mRunning is written both by doTask and by the HTTP callback and is read
 * through isRunning, and the task broadcasts MSG_GPS_QUERY_UPDATE whenever it finishes or starts a
 * request.
 */
package com.yy.yyalbum.photo;

import com.yy.yyalbum.YYAlbumConstants;
import com.yy.yyalbum.netreq.NetModel;
import com.yy.yyalbum.vl.VLApplication;
import com.yy.yyalbum.vl.VLDebug;
import com.yy.yyalbum.vl.VLHttpClient;
import com.yy.yyalbum.vl.VLResHandler;
import com.yy.yyalbum.vl.VLTask;
import com.yy.yyalbum.vl.VLUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GpsQueryTask extends VLTask {
  /**
   * Upper bound on photos fetched from PhotoModel per run, so one HTTP request carries at most
   * this many md5s.
   */
  private static final int QUERY_PAGE_SIZE = 20;
  private PhotoModel mPhotoModel;
  private NetModel mNetModel;
  private VLHttpClient mHttpClient;
  /**
   * True while a page is being queried or a rerun is pending, false once notifyFinish has been
   * called.
   */
  private boolean mRunning;
  
  public boolean isRunning() {
    return mRunning;
  }
  
  public GpsQueryTask() {
    super(3, 2, 5000);
    mPhotoModel = getModel(PhotoModel.class);
    mNetModel = getModel(NetModel.class);
    mHttpClient = new VLHttpClient();
    mRunning = false;
  }
  
  protected void doTask(Object param) {
    // Only state 2 counts as logged in here. Any other value fails the run before PhotoModel is
    // touched, since the request needs the user's uid.
    if (mNetModel.loginST() != 2) {
      mRunning = false;
      VLDebug.logE("GpsQueryTask failed 1: not login ");
      notifyFinish(false, null, null);
      broadcastMessage(YYAlbumConstants.MSG_GPS_QUERY_UPDATE, null, null);
      return;
    }
    
    List<String> photoMd5s = new ArrayList<String>();
    List<Integer> latitudes = new ArrayList<Integer>();
    List<Integer> longitudes = new ArrayList<Integer>();
    // Fills the three lists in parallel: latitudes and longitudes at index i belong to the md5 at
    // index i, and buildJson relies on this pairing.
    mPhotoModel.getPhotoNoneGpsQuery(QUERY_PAGE_SIZE, photoMd5s, latitudes, longitudes);
    
    if (photoMd5s.size() == 0) {
      // An empty page makes replenishPoiGroup decide the outcome: false reruns the task with
      // mRunning left true, true ends it successfully.
      if (!mPhotoModel.replenishPoiGroup()) {
        mRunning = true;
        notifyRerun(param);
        broadcastMessage(YYAlbumConstants.MSG_GPS_QUERY_UPDATE, null, null);
      } else {
        mRunning = false;
        notifyFinish(true, null, null);
        broadcastMessage(YYAlbumConstants.MSG_GPS_QUERY_UPDATE, null, null);
      }
      return;
    }
    
    // Set before the request so listeners of MSG_GPS_QUERY_UPDATE see the task as busy while the
    // HTTP call is in flight.
    mRunning = true;
    broadcastMessage(YYAlbumConstants.MSG_GPS_QUERY_UPDATE, null, null);
    
    final int uid = mNetModel.sdkUserData().uid;
    String url = buildUri(uid, "token");
    String body = buildJson(photoMd5s, latitudes, longitudes);
    // The JSON body travels as an encoded query parameter of a GET request, not as a request body.
    url += "&request=" + VLUtils.stringUrlEncode(body, "UTF-8");
    
    mHttpClient.httpGetTask(url, new VLResHandler(3) {
      
      // Every failure path clears mRunning, finishes and broadcasts MSG_GPS_QUERY_UPDATE, so
      // listeners never stay on a running state.
      protected void handler(boolean ok) {
        if (!ok) {
          mRunning = false;
          VLDebug.logE("GpsQueryTask http failed 2: " + this.errorMsg());
          notifyFinish(false, null, errorMsg());
          broadcastMessage(YYAlbumConstants.MSG_GPS_QUERY_UPDATE, null, null);
          return;
        }
        
        // On success param() holds the raw response bytes, decoded here as UTF-8 text.
        String body = VLUtils.bytesToString((byte[])param(), "UTF-8");
        JSONObject rootObject = VLUtils.jsonParseFrom(body);
        if (rootObject == null) {
          mRunning = false;
          VLDebug.logE("GpsQueryTask http failed 3: error parse json ");
          notifyFinish(false, null, "error parse json");
          broadcastMessage(YYAlbumConstants.MSG_GPS_QUERY_UPDATE, null, null);
          return;
        }
        
        // A missing rescode defaults to -1 and so counts as failure. Only 0 succeeds, and the
        // server's information text becomes the notifyFinish message.
        int resCode = VLUtils.jsonGetInt(rootObject, "rescode", -1);
        if (resCode != 0) {
          mRunning = false;
          String information = VLUtils.jsonGetString(rootObject, "information", "");
          VLDebug.logE("GpsQueryTask http failed 4: " + information);
          notifyFinish(false, null, information);
          broadcastMessage(YYAlbumConstants.MSG_GPS_QUERY_UPDATE, null, null);
          return;
        }
        
        String responseString = VLUtils.jsonGetString(rootObject, "response", "");
        // The payload is a JSON document stored as a string inside the root object, so it needs a
        // second parse.
        JSONObject responseObject = VLUtils.jsonParseFrom(responseString);
        if (responseObject == null) {
          mRunning = false;
          VLDebug.logE("GpsQueryTask http failed 5: error parse json ");
          notifyFinish(false, null, "error parse json");
          broadcastMessage(YYAlbumConstants.MSG_GPS_QUERY_UPDATE, null, null);
          return;
        }
        
        JSONArray infos = VLUtils.jsonGetArray(responseObject, "infos", null);
        // A missing or empty infos array fails the whole run, and onPhotoGpsUpdate is not called.
        if (infos == null || infos.length() <= 0) {
          mRunning = false;
          VLDebug.logE("GpsQueryTask http failed 6: error empty infos ");
          notifyFinish(false, null, "error empty infos");
          broadcastMessage(YYAlbumConstants.MSG_GPS_QUERY_UPDATE, null, null);
          return;
        }
        
        String poiOther = "未知地点";
        int infosCount = infos.length();
        HashMap<String, PoiInfo> poiMap = new HashMap<String, PoiInfo>();
        HashMap<String, String> poiGroupMap = new HashMap<String, String>();
        
        // One malformed entry, or one without an md5, aborts the page before onPhotoGpsUpdate, so
        // entries parsed earlier in the loop are not saved either.
        for (int i = 0; i < infosCount; i++) {
          JSONObject photo = VLUtils.jsonArrayGetObject(infos, i, null);
          if (photo == null) {
            mRunning = false;
            VLDebug.logE("GpsQueryTask http failed 7: error json ");
            notifyFinish(false, null, "error json");
            broadcastMessage(YYAlbumConstants.MSG_GPS_QUERY_UPDATE, null, null);
            return;
          }
          
          String md5 = VLUtils.jsonGetString(photo, "md5", "");
          if (md5.length() == 0) {
            mRunning = false;
            VLDebug.logE("GpsQueryTask http failed 8: error json ");
            notifyFinish(false, null, "error json");
            broadcastMessage(YYAlbumConstants.MSG_GPS_QUERY_UPDATE, null, null);
            return;
          }
          
          // These defaults stand when address or its a object is absent: formatted address is a
          // single space, every other field is empty.
          String formatedAddr  = " ";
          String    country    = "";
          String    province   = "";
          String    city       = "";
          String    district   = "";
          String    street     = "";
          String    streetNo   = "";
          String    scenicSpots= "";
          
          JSONObject addressObject = VLUtils.jsonGetObject(photo, "address", null);
          if (addressObject != null) {
            formatedAddr = VLUtils.jsonGetString(addressObject, "f", " ");
            JSONObject addressDetail = VLUtils.jsonGetObject(addressObject, "a", null);
            if (addressDetail != null) {
              country   = VLUtils.jsonGetString(addressDetail, "n", "");
              // Blanking this one country value makes those photos group by city instead of by
              // country.
              if (country.equals("中国")) country   = "";
              province  = VLUtils.jsonGetString(addressDetail, "p", "");
              city      = VLUtils.jsonGetString(addressDetail, "c", "");
              district  = VLUtils.jsonGetString(addressDetail, "d", "");
              street    = VLUtils.jsonGetString(addressDetail, "s", "");
              streetNo  = VLUtils.jsonGetString(addressDetail, "h", "");
            }
          }
          
          JSONObject scene = VLUtils.jsonGetObject(photo, "scene", null);
          if (scene != null) {
            String sname_p = VLUtils.jsonGetString(scene, "sname_p", "");
            String sname   = VLUtils.jsonGetString(scene, "sname", "");
            // Parent and spot names are joined with no separator, e.g. sname_p "Park" and sname
            // "Gate" give "ParkGate".
            scenicSpots = sname_p + sname;
          }
          
          String poiNearst = VLUtils.jsonGetString(photo, "poi", "");
          
          String poiGroup;
          // Country wins when present, otherwise city, otherwise the fallback label. For example,
          // n "France" groups under "France"; a blanked country with c "Hangzhou" groups under
          // "Hangzhou"; both empty gives poiOther.
          poiGroup = country.length() == 0 ? city : country;
          if (poiGroup.length() == 0) {
            poiGroup = poiOther;
          }
          
          PoiInfo poi = new PoiInfo();
          poiMap.put(md5, poi);
          poi.mFormatedAddr = formatedAddr;
          poi.mCountry      = country;
          poi.mProvince     = province;
          poi.mCity         = city;
          poi.mDistrict     = district;
          poi.mStreet       = street;
          poi.mStreetNo     = streetNo;
          poi.mScenicSpots  = scenicSpots;
          poi.mPoiNearest   = poiNearst;
          poi.mPoiGroup     = poiGroup;
          poiGroupMap.put(md5, poiGroup);
          
          // Removes the first matching md5, so after the loop the list holds only photos the
          // server sent nothing for. A repeated md5 in infos overwrites its map entries, and its
          // second remove does nothing.
          photoMd5s.remove(md5);
        }
        
        // photos the server returned nothing for fall into the unknown-place group
        for (String md5 : photoMd5s) {
          poiGroupMap.put(md5, poiOther);
        }
        
        // Unlike the failure paths, success neither clears mRunning nor broadcasts here; it saves
        // the results and reruns to fetch the next page.
        mPhotoModel.onPhotoGpsUpdate(poiMap, poiGroupMap);
        notifyRerun(param);
      }
    });
  }
  
  /**
   * Builds the request URL with uid, the token argument and the device id from VLUtils.getIMEI,
   * appended as plain strings without URL encoding.
   */
  private String buildUri(int uid, String token) {
    StringBuilder sb = new StringBuilder();
    sb.append("https://api.photos.example");
    sb.append("/gps/requery");
    sb.append("?uid=").append(String.valueOf(uid));
    sb.append("&token=").append(token);
    sb.append("&deviceid=").append(VLUtils.getIMEI(VLApplication.instance()));
    return sb.toString();
  }
  
  /**
   * Produces {"type":0,"photoes":[{"md5","lat","lng"},...]} from the parallel lists. On a
   * JSONException it logs the stack trace and returns null.
   */
  private String buildJson(List<String> photoMd5s, List<Integer> latitudes, List<Integer> longitudes) {
    JSONObject root = new JSONObject();
    try {
      root.put("type", 0);
      JSONArray photoes = new JSONArray();
      // The array is attached before it is filled; later puts still appear in toString because
      // root holds this same array object.
      root.put("photoes", photoes);
      
      int count = photoMd5s.size();
      
      for (int i = 0; i < count; i++) {
        String md5 = photoMd5s.get(i);
        int latitude = latitudes.get(i);
        int longitude = longitudes.get(i);
        JSONObject photo = new JSONObject();
        photo.put("md5", md5);
        // Coordinates are stored as integer millionths of a degree, e.g. 31230416 / 1000000 gives
        // about 31.230416, and floatToString is asked for six decimals.
        float lat = (float) latitude / 1000000f;
        float lng = (float) longitude / 1000000f;
        photo.put("lat", VLUtils.floatToString(lat, 6));
        photo.put("lng", VLUtils.floatToString(lng, 6));
        photoes.put(photo);
      }
      
    } catch (JSONException e) {
      e.printStackTrace();
      return null;
    }
    
    return root.toString();
  }
}
