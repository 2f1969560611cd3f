/*
 * Posts applicationId and udid to the fetch url, parses the JSON reply into InappMessage objects
 * and adds the new ones to MessageStorage before saving it. It then downloads the page of each
 * HTML-format message on the same thread. The task runs either as an AsyncTask (doInBackground,
 * then onPostExecute) or directly through runSync, and both routes end in deliver. Network, parse
 * and other errors become a FetchResult with NETWORK_PROBLEM, GENERAL_ERROR or the server's error
 * text.
 */
package com.obnomex.p4p.inapp;

import android.os.AsyncTask;

import com.obnomex.util.HttpResult;
import com.obnomex.util.HttpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class FetchTask extends AsyncTask {

	private String url;
	private MessageStorage store;
	private MessageListener listener;

	FetchTask(MessageStorage store, MessageListener listener, String url) {
		this.store = store;
		this.listener = listener;
		this.url = url;
	}

	private FetchResult fetchMessages(String... params) {
		FetchResult fr = new FetchResult(this);
		try {
			String appName = params[0];
			String udid = params[1];

			HashMap<String, String> parameters = new HashMap<String, String>();
			parameters.put("applicationId", appName);
			parameters.put("udid", udid);

			HttpClient client = InappManager.createHttpClient();
			HttpResult<String> result = HttpUtil.postForm(client, url, parameters);
			client.getConnectionManager().shutdown();

			if (!result.isSuccess()) {
				fr.setSuccess(false);
				fr.setError("NETWORK_PROBLEM");
			} else {
				JSONArray array = new JSONArray(result.getBody());
				JSONObject response = array.getJSONObject(0);

				// Expected reply:
				// [{"status":"ok","messages":[{"id":1,"msg":"...","format":"HTML","type":"..."}]}],
				// or a non-ok status with an error field.
				if (response.getString("status").equalsIgnoreCase("ok")) {
					JSONArray msgs = response.getJSONArray("messages");
					List<InappMessage> messages = new ArrayList<InappMessage>();
					// Each message needs all four keys; one missing key throws JSONException, and
					// nothing is stored because storing starts only after the loop.
					for (int i = 0; i < msgs.length(); i++) {
						JSONObject message = msgs.getJSONObject(i);
						int mId = message.getInt("id");
						String mMessgeText = message.getString("msg");
						String mFormat = message.getString("format");
						String mType = message.getString("type");
						messages.add(new InappMessage(mId, mMessgeText, mFormat, mType));
					}
					fr.setMessages(messages);
					fr.setSuccess(true);

					// contains compares by id, so a message fetched again does not replace the
					// stored copy and its confirmed and synced flags.
					for (InappMessage message : messages) {
						if (!store.contains(message))
							store.add(message);
					}
					store.save();

					// Now download those messages which are HTML type
					for (InappMessage message : messages) {
						if (message.getFormat().equals("HTML")) {
							new HtmlDownloader(message).startDownload(false);
						}
					}
				} else {
					fr.setError(response.getString("error"));
					fr.setSuccess(false);
				}
			}

		} catch (JSONException e) {
			fr.setSuccess(false);
			fr.setError("GENERAL_ERROR");

		} catch (Exception e) {
			fr.setSuccess(false);
			fr.setError("GENERAL_ERROR");
		}

		return fr;
	}

	private void deliver(FetchResult fr) {
		if (listener != null) {
			fr.getMessages();
			fr.isSuccess();
		}
	}

	/**
	 * Blocks the calling thread for the request and the HTML downloads; InappManager.fetch takes
	 * this path.
	 */
	final void runSync(String appName, String udid) {
		deliver(fetchMessages(appName, udid));
	}

	@Override
	protected final Object doInBackground(Object... params) {
		return fetchMessages((String[]) params);
	}

	@Override
	protected final void onPostExecute(Object result) {
		deliver((FetchResult) result);
	}

}
