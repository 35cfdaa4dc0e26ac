// Stand-in for Facebook Android SDK 3's AsyncFacebookRunner: Graph requests run off the UI thread,
// answered by a small in-memory replacement of the Graph service (likes and comments of objects).
package com.facebook.android;

import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Runs Graph requests on a background thread with the session's token.
 */
public class AsyncFacebookRunner {

	/** Users (by access token) who like each object, by object id. Static so it outlives runners. */
	private static final HashMap<String, Set<String>> sLikes = new HashMap<String, Set<String>>();
	/** Comment messages of each object, by object id. */
	private static final HashMap<String, List<String>> sComments = new HashMap<String, List<String>>();

	private final Facebook mFacebook;

	/**
	 * Told the answer of a request, on the request's background thread.
	 */
	public interface RequestListener {
		void onComplete(String response, Object state);

		void onIOException(IOException e, Object state);

		void onFileNotFoundException(FileNotFoundException e, Object state);

		void onMalformedURLException(MalformedURLException e, Object state);

		void onFacebookError(FacebookError e, Object state);
	}

	public AsyncFacebookRunner(Facebook facebook) {
		mFacebook = facebook;
	}

	/**
	 * Sends a request to graphPath ("/{id}/likes" or "/{id}/comments") with httpMethod ("post" or
	 * "delete"); the listener gets the answer with state.
	 */
	public void request(final String graphPath, final Bundle params, final String httpMethod,
			final RequestListener listener, final Object state) {
		final String token = mFacebook.getAccessToken();
		// Likes and comments live in static maps never cleared, so they carry over between runners
		// and tests in one process, unlike the SDK, where they live on the Graph service.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String response;
				try {
					response = answer(graphPath, params, httpMethod, token);
				} catch (FacebookError e) {
					listener.onFacebookError(e, state);
					return;
				}
				listener.onComplete(response, state);
			}
		}).start();
	}

	/**
	 * The Graph replacement: a like added ("post") or removed ("delete") answers true; a comment
	 * ("post" with a message that isn't blank) is stored and answers its id "{object id}_{n}".
	 */
	private static synchronized String answer(String graphPath, Bundle params, String httpMethod, String token) {
		if (token == null) {
			throw new FacebookError("An access token is required");
		}
		String[] parts = graphPath.split("/");
		// "/{id}/{edge}" splits into "", id, edge.
		if (parts.length != 3 || parts[1].length() == 0) {
			throw new FacebookError("Unknown path: " + graphPath);
		}
		String objectId = parts[1];
		String edge = parts[2];
		if (edge.equals("likes") && "post".equalsIgnoreCase(httpMethod)) {
			Set<String> users = sLikes.get(objectId);
			if (users == null) {
				users = new HashSet<String>();
				sLikes.put(objectId, users);
			}
			users.add(token);
			return "true";
		} else if (edge.equals("likes") && "delete".equalsIgnoreCase(httpMethod)) {
			Set<String> users = sLikes.get(objectId);
			if (users != null) {
				users.remove(token);
			}
			return "true";
		} else if (edge.equals("comments") && "post".equalsIgnoreCase(httpMethod)) {
			String message = params.getString("message");
			if (message == null || message.trim().length() == 0) {
				throw new FacebookError("A comment needs a message");
			}
			List<String> comments = sComments.get(objectId);
			if (comments == null) {
				comments = new ArrayList<String>();
				sComments.put(objectId, comments);
			}
			comments.add(message);
			return "{\"id\":\"" + objectId + "_" + comments.size() + "\"}";
		}
		throw new FacebookError("Unsupported request: " + httpMethod + " " + graphPath);
	}
}
