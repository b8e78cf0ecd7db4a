/*
 * Hashing helpers for uploads: MD5 of a file read in 8 KB chunks, MD5 of a string, and an upload
 * token built from nested string MD5s. Both MD5 helpers return lowercase hex, 32 characters for a
 * 16-byte digest.
 */
package com.yy.yyalbum.file.util;

import com.yy.yyalbum.vl.VLDebug;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {
    //Get the MD5 value for a file
    public static String fileMd5(String PicPath){
	final File file = new File(PicPath);
	return fileMd5(file);
    }

    public static String fileMd5(File file)
    {
	// A null or missing file gives null. A read or digest error after this point is only logged,
	// and an empty string is returned instead.
	if (null == file || !file.exists())
	{
	    return null;
	}

	StringBuffer buffer = new StringBuffer();
	FileInputStream in = null;
	try
	{
	    in = new FileInputStream(file);
	    byte[] buf = new byte[8192];
	    int len = 0;
	    MessageDigest digester = MessageDigest.getInstance("MD5");
	    while ((len = in.read(buf)) != -1) digester.update(buf, 0, len);
	    buffer.append(bytesToHexString(digester.digest()));
	}
	catch (FileNotFoundException e)
	{
	    VLDebug.logEx(Thread.currentThread(), e);
	}
	catch (NoSuchAlgorithmException e)
	{
	    VLDebug.logEx(Thread.currentThread(), e);
	}
	catch (IOException e)
	{
	    VLDebug.logEx(Thread.currentThread(), e);
	}
	finally
	{
	    if (null != in)
	    {
		try
		{
		    in.close();
		}
		catch (IOException e)
		{
		}
		in = null;
	    }
	}
	return buffer.toString();
    }

    private static String bytesToHexString(byte[] bytes)
    {
	if (bytes == null) return "";
	StringBuffer hs = new StringBuffer();
	for (byte b : bytes)
	{
	    // Masking maps a signed byte onto 0..255. For example -1 becomes 255 and gives "ff", and
	    // 10 becomes 0x0a and gets a leading zero to give "0a", so every byte is exactly two
	    // characters.
	    int n = b & 0xff;
	    if (n < 16) hs.append("0");
	    hs.append(Integer.toHexString(n));
	}
	return hs.toString();
    }

    public static String genToken(String passport, long uid, String md5) {
	// With md5 "a", uid 5 and passport "p", the input is "ihuahua:a:5:p".
	String pre = "ihuahua:" + md5 + ":" + uid + ":" + passport;
	String md5_pre = stringMd5(pre);
	md5_pre = stringMd5(md5_pre);
	// Result is the first character of the double hash, then the single hash, then the double
	// hash's second character, giving 34 characters.
	md5_pre = md5_pre.charAt(0) + stringMd5(pre) + md5_pre.charAt(1);
	return md5_pre;
    }

    //Get a MD5 character string
    public static String stringMd5(String text)
    {
	try
	{
	    MessageDigest messageDigest = MessageDigest.getInstance("MD5");
	    // getBytes() uses the platform's default charset, so non-ASCII text hashes according to
	    // that charset.
	    messageDigest.update(text.getBytes());
	    byte[] bytes = messageDigest.digest();
	    StringBuffer buf = new StringBuffer(255);
	    for (int offset = 0; offset < bytes.length; offset++)
	    {
		int i = bytes[offset];
		// Adding 256 does the same job as the & 0xff in bytesToHexString, turning a negative byte
		// into 0..255 before it is padded to two hex digits.
		if(i < 0) i += 256;
		if(i < 16) buf.append("0");
		buf.append(Integer.toHexString(i));
	    }
	    // 32 hex characters
	    return buf.toString();
	}
	catch (Exception e)
	{
	    e.printStackTrace();
	    // Returns null on any failure, including a null text argument, so genToken's charAt would
	    // then throw.
	    return null;
	}
    }
}
