/*
 * Builds request URLs for a photo service's HTTP API: downloading single and square photos,
 * uploading a whole file, uploading blocks and merging them, sharing photos with other users, and
 * checking photos by md5. Each static method appends a fixed host, a path and its query parameters
 * in a fixed order to a StringBuilder and returns the string. Values are appended as given, and no
 * state is shared between calls. The uid is always masked to its low 32 bits.
 */
package com.yy.yyalbum.file.util;

import java.util.Collection;
import java.util.Iterator;

public class UrlBuilder
{
	/**
	 * The sizeType argument is passed through unchanged as the type parameter.
	 */
	static public String buildSingleFileDownloadUri(long uid, String photoMd5, int sizeType)
	{
		StringBuilder request = new StringBuilder(200);

		request.append("http://api.photos.example");
		request.append("/photo/download");
		request.append("?");
		request.append("uid=");
		// The mask prints a negative uid as its unsigned 32-bit value; for example, -1 becomes
		// 4294967295.
		request.append(uid & 0xFFFFFFFFL); // unsigned integer
		request.append("&");
		request.append("type=");
		request.append(sizeType);
		request.append("&");
		request.append("photo_md5=");
		request.append(photoMd5);

		return request.toString();
	}

	/**
	 * Takes the same parameters in the same order as buildSingleFileDownloadUri, but uses the
	 * square download path.
	 */
	static public String buildSquareDownloadUri(long uid, String photoMd5, int sizeType)
	{
		StringBuilder request = new StringBuilder(255);

		request.append("http://api.photos.example");
		request.append("/square/download_photo");
		request.append("?");
		request.append("uid=");
		request.append(uid & 0xFFFFFFFFL); // unsigned integer
		request.append("&");
		request.append("type=");
		request.append(sizeType);
		request.append("&");
		request.append("photo_md5=");
		request.append(photoMd5);
		return request.toString();
	}

	/**
	 * The type parameter is always 0 here, while imageType goes out as imagetype; size is an int,
	 * so values above Integer.MAX_VALUE cannot be passed.
	 */
	static public String buildSingleFileUploadUri(long uid, String photoMd5, long fileTime, int size, int imageType)
	{
		StringBuilder request = new StringBuilder(255);
		request.append("http://api.photos.example");
		request.append("/photo/upload_v2");
		request.append("?");
		request.append("uid=");
		request.append(uid & 0xFFFFFFFFL); // unsigned integer
		request.append("&");
		request.append("file_time=");
		request.append(fileTime);
		request.append("&");
	        request.append("type=");
	        request.append(0);
	        request.append("&");
	        request.append("size=");
	        request.append(size);
	        request.append("&");
		request.append("imagetype=");
		request.append(imageType);
		request.append("&");
		request.append("photo_md5=");
		request.append(photoMd5);
		return request.toString();
	}

	/**
	 * Sends one block: block_id, startpos and size describe the block. The eigenvalue, imagetype
	 * and photo_md5 parameters are the same ones buildMergeBlockUri sends.
	 */
	static public String buildUploadBlockUrl(long uid, String photoMd5, String eigenvalue, int imageType, int blockId, long startPos, int blockSize)
	{
		StringBuilder request = new StringBuilder(255);
		request.append("http://api.photos.example");
		request.append("/photo/uploadblock_v2");
		request.append("?");
		request.append("uid=");
		request.append(uid & 0xFFFFFFFFL); // unsigned integer
		request.append("&");
		request.append("imagetype=");
		request.append(imageType);
		request.append("&");
		request.append("block_id=");
		request.append(blockId);
		request.append("&");
		request.append("startpos=");
		request.append(startPos);
		request.append("&");
		request.append("eigenvalue=");
		request.append(eigenvalue);
		request.append("&");
		request.append("size=");
		request.append(blockSize);
		request.append("&");
		request.append("photo_md5=");
		request.append(photoMd5);
		return request.toString();
	}

	/**
	 * Unlike buildSingleFileUploadUri, size is a long here, and eigenvalue is sent with the other
	 * parameters.
	 */
	static public String buildMergeBlockUri(long uid, String photoMd5, long fileTime, String eigenvalue, long size, int imageType)
	{
		StringBuilder request = new StringBuilder(255);
		request.append("http://api.photos.example");
		request.append("/photo/blockmerge_v2");
		request.append("?");
		request.append("uid=");
		request.append(uid & 0xFFFFFFFFL); // unsigned integer
		request.append("&");
		request.append("file_time=");
		request.append(fileTime);
		request.append("&");
		request.append("type=");
		request.append(0);
		request.append("&");
		request.append("imagetype=");
		request.append(imageType);
		request.append("&");
		request.append("eigenvalue=");
		request.append(eigenvalue);
		request.append("&");
		request.append("size=");
		request.append(size);
		request.append("&");
		request.append("photo_md5=");
		request.append(photoMd5);
		return request.toString();
	}

	/**
	 * Returns null instead of a URL when either collection is null or empty, so callers must check
	 * for null.
	 */
	static public String buildShareToOthersUrl(long mySelfUid, Collection<Integer> shareToUids, Collection<String> shareMd5s){
        if(shareToUids == null || shareMd5s == null){
            return null;
        }

        int uidCount = shareToUids.size();
        int md5Count = shareMd5s.size();
        if(md5Count == 0 || uidCount == 0){
            return null;
        }

        StringBuilder request = new StringBuilder(255);
        request.append("http://api.photos.example");
        request.append("/share_photo");
        request.append("?");
        request.append("uid=");
        request.append(mySelfUid & 0xFFFFFFFFL); // unsigned integer
        request.append("&");
        request.append("share_to_uids=");

        Iterator<Integer> iterUid = shareToUids.iterator();
        while(iterUid.hasNext()){
            // Each Integer is unboxed and masked like the caller's uid, so uids [5, -2] give
            // "5,4294967294"; a null element throws NullPointerException on unboxing.
            request.append(iterUid.next() & 0xFFFFFFFFL);
            // Commas go only between elements, so there is no trailing comma.
            if(iterUid.hasNext()) request.append(",");
        }

        request.append("&");
        request.append("photos_md5=");
        Iterator<String> iterPhoto = shareMd5s.iterator();
        while(iterPhoto.hasNext()){
            request.append(iterPhoto.next());
            if(iterPhoto.hasNext()) request.append(",");
        }

        return request.toString();
    }

	/**
	 * An empty list returns null, but a null list throws NullPointerException at size() because it
	 * is not checked as in buildShareToOthersUrl.
	 */
	static public String buildCheckUri(long uid, Collection<String> photoMd5List, int imageType){
        int md5Count = photoMd5List.size();
	if(md5Count == 0) return null;
	
       
        StringBuilder request = new StringBuilder(255);
        request.append("http://api.photos.example");
        request.append("/photo/check");
        request.append("?");
        request.append("uid=");
        request.append(uid & 0xFFFFFFFFL); // unsigned integer
        request.append("&");
    	request.append("type=");
    	request.append(0);
        request.append("&");
        request.append("photos_md5=");
        // The md5s are joined with commas in the list's iteration order, the same way as in
        // buildShareToOthersUrl.
        Iterator<String> iterPhoto = photoMd5List.iterator();
        while(iterPhoto.hasNext()){
            request.append(iterPhoto.next());
            if(iterPhoto.hasNext()) request.append(",");
        }
        return request.toString();
	}
}
