/*
 * Builds a multipart/form-data request body with a single file part. writeTo writes a fixed head,
 * the body from writeBody, and a closing boundary, in that order. The content length is computed
 * up front from the head, the declared body length and the tail. Subclasses use the protected
 * constructor and override writeBody to send something other than a whole file.
 */
package com.yy.yyalbum.file.upload;

import org.apache.http.entity.AbstractHttpEntity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * multipart/form-data body with one file part: the whole file of an UploadSmallFile. The file
 * bytes are streamed by the upload task itself, which reports progress and aborts on cancel.
 */
public class SingleFileHttpEntity extends AbstractHttpEntity {
	private static final String BOUNDARY = "----FormBoundary7MA4YWxkTrZu0gW";

	/**
	 * Set only by the public constructor; the protected one leaves it null, so its subclasses must
	 * override writeBody.
	 */
	private UploadSmallFile mFile;
	private final byte[] mHead;
	private final byte[] mTail;
	private final long mBodyLength;

	public SingleFileHttpEntity(String name, UploadSmallFile file) {
		this(name, file.getFile().getName(), file.getFile().length());
		mFile = file;
	}

	/**
	 * The head and tail bytes are built once here, so getContentLength and writeTo use exactly the
	 * same bytes.
	 */
	protected SingleFileHttpEntity(String name, String fileName, long bodyLength) {
		mHead = ("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name
				+ "\"; filename=\"" + fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
				.getBytes(StandardCharsets.UTF_8);
		mTail = ("\r\n--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8);
		mBodyLength = bodyLength;
		setContentType("multipart/form-data; boundary=" + BOUNDARY);
	}

	protected void writeBody(OutputStream out) throws IOException {
		mFile.writeFileTo(out);
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		out.write(mHead);
		writeBody(out);
		out.write(mTail);
		out.flush();
	}

	@Override
	public long getContentLength() {
		// The declared body length must equal what writeBody writes. For a 1000-byte file, the
		// length is head + 1000 + tail.
		return mHead.length + mBodyLength + mTail.length;
	}

	@Override
	public boolean isRepeatable() {
		// Reported as repeatable, so the client may call writeTo again and stream the body anew.
		return true;
	}

	@Override
	public boolean isStreaming() {
		return false;
	}

	@Override
	public InputStream getContent() {
		// The body exists only as the stream produced by writeTo, so there is no InputStream to
		// hand out.
		throw new UnsupportedOperationException("streamed by writeTo only");
	}
}
