/*
 * Turns JSON text from a stream into MessageInfo objects and hands each one to an InfoConsumer as
 * soon as it is built. Both entry points first read the whole stream into one string, with line
 * breaks dropped. parseThreadData expects the messages under a "messages" object. parse accepts
 * either an object whose values are messages or a top-level array, and tries the array only if the
 * object pass delivered nothing. Errors are printed and swallowed, so the consumer may already
 * have received some messages when parsing stops.
 */
package com.evdavex.smugchat.info.parse;

import com.evdavex.smugchat.info.InfoConsumer;
import com.evdavex.smugchat.info.obj.MessageInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageTreeParser implements InfoParser<MessageInfo> {

    public void parseThreadData(InputStream inputStream,
                                InfoConsumer<MessageInfo> consumer) {
        StringBuilder sb = new StringBuilder();
        BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));

        String token = "";
        JSONObject jsonTree;

        try {
            while ((token = br.readLine()) != null) {
                sb.append(token);
            }

            jsonTree = new JSONObject(sb.toString());

            // Without a "messages" key nothing is consumed and no error is reported.
            if (jsonTree.has("messages")) {
                JSONObject messageData = jsonTree.getJSONObject("messages");
                JSONObject oneMessData;

                for(Iterator<String> iter = messageData.keys(); iter.hasNext();) {
                    String key = String.valueOf(iter.next());
                    // A value that is not a JSON object throws here and ends processing of the
                    // remaining keys.
                    oneMessData = messageData.getJSONObject(key);
                    if(oneMessData != null) {
                        MessageInfo mess = new MessageInfo(oneMessData);
                        consumer.consume(mess);
                    }
                }
            }

        } catch (IOException ioEx) {
            ioEx.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void parse(InputStream inputStream,
                      InfoConsumer<MessageInfo> consumer) {

        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));

            StringBuilder sb = new StringBuilder();
            String token;
            JSONObject jsonTree;
            // Counts messages handed to the consumer and decides whether the array fallback runs.
            int hasReceived = 0;

            while ((token = br.readLine()) != null) {
                sb.append(token);
            }

            try {
                // Array text makes this constructor throw; the error is caught and hasReceived
                // stays 0, so the fallback below runs.
                jsonTree = new JSONObject(sb.toString());

                JSONObject oneMessData;

                for (Iterator<String> iter = jsonTree.keys(); iter.hasNext();) {
                    String key = String.valueOf(iter.next());
                    // optJSONObject returns null for values that are not objects, so such keys are
                    // skipped instead of aborting the loop.
                    oneMessData = jsonTree.optJSONObject(key);

                    // Only objects with an "id" key count as messages; other nested objects are
                    // ignored.
                    if ((oneMessData != null) && oneMessData.has("id")) {
                        MessageInfo msg = new MessageInfo(oneMessData);

                        consumer.consume(msg);
                        hasReceived++;
                    }
                }

            } catch (final JSONException jsonEx) {
                jsonEx.printStackTrace();
            }

            // Fall back to an array of messages when no keyed messages were found.
            if (hasReceived == 0) {
                try {
                    final JSONArray jsonArray = new JSONArray(sb.toString());
                    JSONObject oneMessData;

                    for (int i = 0; i < jsonArray.length(); i++) {
                        // A non-object element throws and ends the loop, keeping the messages
                        // already consumed.
                        oneMessData = jsonArray.getJSONObject(i);

                        if ((oneMessData != null) && oneMessData.has("id")) {
                            final MessageInfo mess = new MessageInfo(oneMessData);

                            consumer.consume(mess);
                            hasReceived++;
                        }
                    }
                } catch (final JSONException e) {
                    e.printStackTrace();
                }
            }

        } catch (IOException ioEx) {
            ioEx.printStackTrace();
        }
    }
}
