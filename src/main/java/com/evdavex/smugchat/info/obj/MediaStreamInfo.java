/*
 * Holds the description of one media stream (position, codec names and type, duration, bit and
 * frame rate, size and rotation) and builds lists of these from a JSON document whose top-level
 * object carries a "streams" array. parseStreams walks that document with a streaming JsonReader.
 * It enters each array element and hands the reader to parseFromJson, which reads that element's
 * fields and returns an immutable instance. Instances also travel through Android Parcels, where
 * CREATOR and writeToParcel must keep the same ten-field order.
 */
package com.evdavex.smugchat.info.obj;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class MediaStreamInfo implements Parcelable {
    public static final String STREAM_TYPE_AUDIO = "audio";
    public static final String STREAM_TYPE_VIDEO = "video";
    /**
     * Reads the ten values in the order writeToParcel wrote them. Java evaluates constructor
     * arguments left to right, so each read lines up with its parameter. A null parcel yields null
     * instead of an instance.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator<MediaStreamInfo>() {
        @Nullable
        public MediaStreamInfo createFromParcel(Parcel in) {
            MediaStreamInfo streamInfo = null;
            if (in != null)
                streamInfo = new MediaStreamInfo(in.readInt(), in.readString(), in.readString(), in.readString(), in.readDouble(), in.readLong(), in.readLong(), in.readInt(), in.readInt(), in.readInt());
            return streamInfo;
        }

        public MediaStreamInfo[] newArray(int size) {
            return new MediaStreamInfo[size];
        }
    };
    /**
     * Stays -1 when the stream's JSON element has no "index" field, since parseFromJson starts
     * from that default.
     */
    public final int index;
    public final String codecName;
    public final String codecLongName;
    public final String codecType;
    public final double duration;
    public final long bitRate;
    public final long frameRate;
    public final int width;
    public final int height;
    public final int orientation;

    public MediaStreamInfo(int inIndex, String inCodecName, String inCodecLongName, String inCodecType, double inDuration, long inBitRate, long inFrameRate, int inWidth, int inHeight, int inOrientation) {
        this.index = inIndex;
        this.codecName = inCodecName;
        this.codecLongName = inCodecLongName;
        this.codecType = inCodecType;
        this.duration = inDuration;
        this.bitRate = inBitRate;
        this.frameRate = inFrameRate;
        this.width = inWidth;
        this.height = inHeight;
        this.orientation = inOrientation;
    }

    /**
     * Expects the reader to be just inside a stream object, after beginObject, and stops before
     * the matching endObject, which the caller consumes. Fields absent from the JSON keep their
     * defaults: index -1, strings null, numbers 0. Unrecognised names are logged and their whole
     * value is skipped, so nested objects or arrays under them do not throw the reader out of
     * step.
     */
    static MediaStreamInfo parseFromJson(JsonReader jReader) throws IOException {
        String codecName = null;
        String codecLongName = null;
        String codecType = null;
        int index = -1;
        double duration = 0;
        long bitRate = 0L;
        long frameRate = 0L;
        int width = 0;
        int height = 0;
        int orientation = 0;
        while (jReader.hasNext()) {
            String streamFieldName = jReader.nextName();
            if ("index".equals(streamFieldName)) {
                index = jReader.nextInt();
            } else if ("codec_name".equals(streamFieldName)) {
                codecName = jReader.nextString();
            } else if ("codec_long_name".equals(streamFieldName)) {
                codecLongName = jReader.nextString();
            } else if ("codec_type".equals(streamFieldName)) {
                codecType = jReader.nextString();
            } else if ("duration".equals(streamFieldName)) {
                duration = jReader.nextDouble();
            } else if ("bit_rate".equals(streamFieldName)) {
                bitRate = jReader.nextLong();
            } else if ("frame_rate".equals(streamFieldName)) {
                frameRate = jReader.nextLong();
            } else if ("width".equals(streamFieldName)) {
                width = jReader.nextInt();
            } else if ("height".equals(streamFieldName)) {
                height = jReader.nextInt();
            } else if ("tags".equals(streamFieldName)) {
                jReader.beginObject();
                while (jReader.hasNext()) {
                    String tagName = jReader.nextName();
                    if ("rotate".equals(tagName)) {
                        orientation = Integer.valueOf(jReader.nextString());
                    } else {
                        // unknown tag name
                        Log.v("MediaStreamInfo", "Skipping field " + tagName);
                        jReader.skipValue();
                    }
                }
                jReader.endObject();
            } else {
                // unknown streams subfield
                Log.v("MediaStreamInfo", "Ignoring field: " + streamFieldName);
                jReader.skipValue();
            }
        }
        return new MediaStreamInfo(index, codecName, codecLongName, codecType, duration, bitRate, frameRate, width, height, orientation);
    }

    /**
     * Returns the streams that were read. If the top-level value is not an object, the list is
     * empty. If an IOException stops the reader partway, the streams parsed before it are still
     * returned. For example,
     * {"streams":[{"index":0,"codec_type":"video","tags":{"rotate":"90"}}],"format":{}} yields one
     * entry with index 0, type video and orientation 90, while "format" is skipped.
     */
    public static List<MediaStreamInfo> parseStreams(InputStream is) {
        // Use a JsonReader to parse the input stream
        final JsonReader jReader = new JsonReader(new BufferedReader(new InputStreamReader(is)));
        final ArrayList<MediaStreamInfo> streams = new ArrayList<>();

        try {
            if (JsonToken.BEGIN_OBJECT.equals(jReader.peek())) {
                jReader.beginObject();
                while (jReader.hasNext()) {
                    String fieldName = jReader.nextName();
                    if ("streams".equals(fieldName)) {
                        jReader.beginArray();
                        while (jReader.hasNext()) {
                            jReader.beginObject();
                            streams.add(parseFromJson(jReader));
                            jReader.endObject();
                        }
                        jReader.endArray();
                    } else {
                        // unknown subfield
                        Log.v("MediaStreamInfo", "Ignoring field: " + fieldName);
                        jReader.skipValue();
                    }
                }
            }
        } catch (IOException e) {
            // case json malformed
            e.printStackTrace();
        }
        return streams;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * The write order here must match the read order in CREATOR; changing either one alone shifts
     * every later value into the wrong field.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.index);
        parcel.writeString(this.codecName);
        parcel.writeString(this.codecLongName);
        parcel.writeString(this.codecType);
        parcel.writeDouble(this.duration);
        parcel.writeLong(this.bitRate);
        parcel.writeLong(this.frameRate);
        parcel.writeInt(this.width);
        parcel.writeInt(this.height);
        parcel.writeInt(this.orientation);
    }
}
