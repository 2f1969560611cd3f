/*
 * Reports one in-app message as confirmed by posting applicationId, udid and msgId as a form
 * through the shared authenticated client. It then marks the message confirmed and sets its synced
 * flag according to whether the server answered. The message is added to storage if absent, and
 * storage is saved. params are [appName, udid] as passed by MessageManager, and every failure ends
 * as a ConfirmResult error instead of an exception.
 */
package com.obnomex.p4p.inapp;

import android.os.AsyncTask;

import com.obnomex.util.HttpResult;
import com.obnomex.util.HttpUtil;

import java.util.HashMap;

import org.apache.http.client.HttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ConfirmTask extends AsyncTask {

	private InappMessage	message;
	private MessageStorage	store;
	private MessageListener	listener;
	private String			url;

	ConfirmTask(MessageStorage store, MessageListener listener, InappMessage message, String url) {
		this.store = store;
		this.listener = listener;
		this.message = message;
		this.url = url;
	}

	private ConfirmResult confirm(String... params) {
		ConfirmResult cr = new ConfirmResult(this);
		try {
			String appName = params[0];
			String udid = params[1];

			@SuppressWarnings("rawtypes")
			HashMap parameters = new HashMap();
			parameters.put("applicationId", appName);
			parameters.put("udid", udid);
			parameters.put("msgId", "" + message.getMessageId());

			HttpClient client = InappManager.createHttpClient();
			HttpResult<String> result = HttpUtil.postForm(client, url, parameters);
			client.getConnectionManager().shutdown();

			// A network failure still marks the message confirmed but leaves it unsynced, so
			// MessageStorage.getPendingSync returns it and a later confirmPending resends it.
			if (!result.isSuccess()) {
				cr.setSuccess(false);
				cr.setError("NETWORK_PROBLEM");

				message.markConfirmed(true);
				message.setSynced(false);
			} else {
				// The reply must be a JSON array whose first object holds status and, when status
				// is not ok, error; a parse failure jumps to the catch before any flag or storage
				// change.
				JSONArray array = new JSONArray(result.getBody());
				JSONObject response = array.getJSONObject(0);

				// Any reply the server sends counts as synced, even a non-ok status, so that
				// message is not retried.
				message.markConfirmed(true);
				message.setSynced(true);

				if (response.getString("status").equalsIgnoreCase("ok")) {
					cr.setSuccess(true);
				} else {
					cr.setError(response.getString("error"));
					cr.setSuccess(false);
				}

			}
			// Saving happens on the network-failure path too, so the pending state survives a
			// restart.
			if (!store.contains(message))
				store.add(message);
			store.save();

		} catch (JSONException e) {
			cr.setSuccess(false);
			cr.setError("GENERAL_ERROR");
		} catch (Exception e) {
			cr.setSuccess(false);
			cr.setError("GENERAL_ERROR");
		}

		return cr;
	}

	@Override
	protected final Object doInBackground(Object... params) {
		// The cast holds because MessageManager passes a String[] to execute, which becomes the
		// varargs array itself.
		return confirm((String[]) params);
	}

	@Override
	protected final void onPostExecute(Object result) {
		ConfirmResult fr = (ConfirmResult) result;

		if (listener != null) {
			fr.isSuccess();
		}
	}

}
