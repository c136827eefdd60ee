/*
 * Holds one audio or video frame from a stream, with its own copy of the payload and the codec
 * parsed from a text name. The constructor maps the codec string through one of two static lookup
 * tables, each built on first use. It marks video frames as key or predicted and copies the first
 * datasize bytes of the given buffer.
 */
package com.view.ppcs.DataCenter;

import java.util.HashMap;
import java.util.Map;

public class LuMediaObject {
	public byte[] mediadata = null;
	public int length = 0;
	public int width = 0;
	public int height = 0;
	/**
	 * The constructor replaces these defaults for the kind it builds. Audio objects keep the
	 * PFrame default, so isKeyFrame is false for them.
	 */
	public boolean isVideo = true;
	public LuAudioType audioType = LuAudioType.LuAudioType_PCM;
	public LuVideoType videoType = LuVideoType.LuVideoType_H264;
	public LuVideoFrameType frameType = LuVideoFrameType.LuVideoFrameType_PFrame;
	public long timestamp = 0;
	public long videoTimespace = 0;
	public long videoDuration = 0;
	public long framenum = 0;
	public long recordTimestamp = 0;

	public LuMediaObject(byte[] data, int datasize, int width, int height,
			String codec, boolean isVideo,boolean isIFrame) {
		this.width = width;
		this.height = height;
		this.length = datasize;
		this.isVideo = isVideo;
		if (this.isVideo) {
			// The codec tables are static and built once, on the first object of each kind, under
			// the class lock so that another stream's thread never sees a table still being filled.
			synchronized (LuMediaObject.class) {
				if(videoCodecMap == null){
					videoCodecMap = new HashMap<String, LuVideoType>();
					videoCodecMap.put("H264", LuVideoType.LuVideoType_H264);
					videoCodecMap.put("MJPEG", LuVideoType.LuVideoType_MJPEG);
					videoCodecMap.put("MPEG4", LuVideoType.LuVideoType_MPEG4);
					videoCodecMap.put("H265", LuVideoType.LuVideoType_H265);
				}
			}
			
			// A codec name missing from the table yields null, which overwrites the H264 default.
			this.videoType = videoCodecMap.get(codec);
			this.frameType = isIFrame ? LuVideoFrameType.LuVideoFrameType_IFrame : LuVideoFrameType.LuVideoFrameType_PFrame;
		} else {
			synchronized (LuMediaObject.class) {
				if(audioCodecMap == null){
					audioCodecMap = new HashMap<String, LuAudioType>();
					// "PCMA" maps to the PCM type rather than to a G711 entry.
					audioCodecMap.put("PCMA", LuAudioType.LuAudioType_PCM);
					audioCodecMap.put("G711A", LuAudioType.LuAudioType_G711A);
					audioCodecMap.put("G711U", LuAudioType.LuAudioType_G711U);
					audioCodecMap.put("G726", LuAudioType.LuAudioType_G726);
					audioCodecMap.put("G729", LuAudioType.LuAudioType_G729);
					audioCodecMap.put("AAC", LuAudioType.LuAudioType_AAC);
				}
			}
			
			this.audioType = audioCodecMap.get(codec);
		}

		// With a datasize of zero or less, mediadata stays null. Otherwise the bytes are copied,
		// so the caller's buffer can be reused afterwards.
		if (datasize > 0) {
			this.mediadata = new byte[datasize];
			System.arraycopy(data, 0, mediadata, 0, datasize);
		}
	}

	public enum LuAudioType {
		LuAudioType_PCM, LuAudioType_G711A, LuAudioType_G711U, LuAudioType_G726, LuAudioType_G729,LuAudioType_AAC
	}
	
	private static Map<String, LuAudioType> audioCodecMap = null;

	public enum LuVideoType {
		LuVideoType_H264, LuVideoType_MJPEG, LuVideoType_MPEG4, LuVideoType_H265
	}
	
	private static Map<String, LuVideoType> videoCodecMap = null;

	public enum LuVideoFrameType {
		LuVideoFrameType_IFrame, LuVideoFrameType_PFrame
	}

	public boolean isKeyFrame() {
		if (this.frameType == LuVideoFrameType.LuVideoFrameType_IFrame) {
			return true;
		}
		return false;
	}

}
