/*
 * Parses country lists from raw XML resources and keeps one process-wide current country. Each
 * country element's attributes are read by position. Index 0 is the ISO code. Index 1 is a
 * string-resource reference: its part after '/' names the display-name string, and entries whose
 * string cannot be found are skipped. Index 2 becomes the Country's third field. currentCountry
 * resolves lazily: first the saved preference code, then the device ISO code, then
 * countryByISOCode, which falls back to a fixed default country.
 */
package com.yy.yyalbum.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import com.yy.sdk.util.DeviceInfo;
import com.yy.yyalbum.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CountryUtil {
    
    /**
     * Static cache shared by all callers. It is set by loadCountries when an entry matches the
     * device ISO code, by setCurCountry, and by currentCountry.
     */
    private static Country sCurrentCountry = null;
    
    public static ArrayList<Country> allCountries(Context context) {
        return loadCountries(context, R.raw.countries);
    }
    
    public static ArrayList<Country> hotCountries(Context context) {
        return loadCountries(context, R.raw.hot_countries);
    }
    
    /**
     * Returns null on a parse or I/O failure, so callers of allCountries and hotCountries must
     * handle null. The stream is closed in finally on every path.
     */
    private static ArrayList<Country> loadCountries(Context context, int rid) {
        Resources res = context.getResources();
        String pkgName = context.getPackageName();
        
        InputStream in = res.openRawResource(rid);
        
        ArrayList<Country> countries = null;
        try {
            XmlPullParser parser = Xml.newPullParser();
            // With namespaces off, getName returns the plain tag name compared below.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            
            Country newCountry;
            int eventType;
            countries = new ArrayList<Country>();
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                eventType = parser.getEventType();
                if (eventType == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("country")) {
                        // Attribute order in the XML matters because values are read by index. A
                        // value such as "@string/xx" looks up "xx". With no '/', indexOf gives -1,
                        // +1 gives 0, and the whole value is used.
                        String mcounMsgId = parser.getAttributeValue(1);
                        
                        // getIdentifier returns 0 for an unknown name, and getText(0) throws
                        // NotFoundException. continue then drops that entry instead of aborting
                        // the whole list.
                        int oid = res.getIdentifier(mcounMsgId.substring(mcounMsgId.indexOf('/')+1), 
                                "string", pkgName);
                        String region;
                        try {
                            region = res.getText(oid).toString();
                        } catch (Resources.NotFoundException e) {
                            continue;
                        }
                        
                        newCountry = new Country(parser.getAttributeValue(0),
                                region, parser.getAttributeValue(2));
                        // Side effect: loading any list resets the cached current country to the
                        // device's country. This replaces a choice made through setCurCountry.
                        if (newCountry.code.equals(DeviceInfo.countryISOCode(context))) {
                            sCurrentCountry = newCountry;
                        }
                        countries.add(newCountry);
                    }
                }
            }
        } catch (XmlPullParserException xe) {
            xe.printStackTrace();
            return null;
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return countries;
    }
    
    /**
     * Fallback for an unknown ISO code or a parse or I/O failure in countryByISOCode.
     */
    private static Country DEF_COUNTRY_INFO = new Country("CN", "中国", "86");
    
    /**
     * Returns null only for a null or empty isoCode. Otherwise it returns the first entry whose
     * code matches exactly, case-sensitively, or DEF_COUNTRY_INFO.
     */
    public static Country countryByISOCode(Context context, String isoCode) {
        Country country = null;
        
        if (!TextUtils.isEmpty(isoCode)) {
            Resources res = context.getResources();
            String pkgName = context.getPackageName();

            InputStream in = res.openRawResource(R.raw.countries);
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(in, null);

                String codeAttr;
                while (parser.next() != XmlPullParser.END_DOCUMENT) {
                    if (parser.getEventType() == XmlPullParser.START_TAG) {
                        if (parser.getName().equals("country")) {
                            String mcounMsgId = parser.getAttributeValue(1);

                            int oid = res.getIdentifier(mcounMsgId.substring(mcounMsgId.indexOf('/') + 1),
                                    "string", pkgName);
                            String region;
                            try {
                                region = res.getText(oid).toString();
                            } catch (Resources.NotFoundException e) {
                                continue;
                            }

                            codeAttr = parser.getAttributeValue(0);
                            if (codeAttr.equals(isoCode)) {
                                country = new Country(codeAttr, region, parser.getAttributeValue(2));
                                break;
                            }
                        }
                    }
                }
                // The whole file was read without a match, so the default is used instead of null.
                if (country == null) {
                    country = DEF_COUNTRY_INFO;
                }
            } catch (XmlPullParserException xe) {
                xe.printStackTrace();
                country = DEF_COUNTRY_INFO;
            } catch (IOException ex) {
                ex.printStackTrace();
                country = DEF_COUNTRY_INFO;
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            
        }
        return country;
    }

    /**
     * Computed once, then cached for the life of the process. A later saveCountryCode does not
     * change the returned value; only setCurCountry or loadCountries does.
     */
    public static Country currentCountry(Context ctx) {
        if(sCurrentCountry == null) {
            String defalutCode = loadCountryCode(ctx);
            // loadCountryCode returns "" when nothing was saved, so the device's ISO code is used
            // instead.
            if (TextUtils.isEmpty(defalutCode)) {
                defalutCode = DeviceInfo.countryISOCode(ctx);
            }
            sCurrentCountry = countryByISOCode(ctx, defalutCode);
        }
        return sCurrentCountry;
    }
    
    /**
     * Null is ignored, so the cache cannot be cleared through this method.
     */
    public static void setCurCountry(Country ci) {
        if (ci != null) {
            sCurrentCountry = ci;
        }
    }
    
    /**
     * commit writes synchronously to the same "userinfo" key that loadCountryCode reads.
     */
    public static void saveCountryCode(Context ctx, String countryCode) {
        SharedPreferences mPrefer = ctx.getSharedPreferences("userinfo",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPrefer.edit();
        editor.putString("country_code", countryCode);
        editor.commit();
    }
    
    public static String loadCountryCode(Context ctx) {
        SharedPreferences mPrefer = ctx.getSharedPreferences("userinfo",
                Context.MODE_PRIVATE);
        return mPrefer.getString("country_code", "");
    }
}
