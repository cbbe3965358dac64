/*
 * Makes repository calls over HTTP. Each call opens a connection to the base location from the
 * system property plus a path, with query values URL-encoded as UTF-8. checkResponse turns status
 * 401 into RepositoryAuthentificationException and any other status except 200 into IOException.
 * getIncomingReferences parses tab-separated lines, commitChangeModel posts the change model as
 * the request body, and openSession posts a user name and reads the session id. UserSessionHelper
 * keeps the id from openSession for later calls.
 */
package org.welmevex.team.eclipse.repository;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.welmevex.core.lib.IRepositoryHelper;
import org.welmevex.dosgi.repository.descriptor.IncomingReferencesInfo;
import org.welmevex.dosgi.repository.descriptor.NonExistingResourceException;
import org.welmevex.dosgi.repository.descriptor.RepositoryAuthentificationException;

/**
 * Makes the repository calls over HTTP on the server at the repository location.
 */
public class WelmeVexRepositoryHelper implements IRepositoryHelper {

	private static WelmeVexRepositoryHelper repositoryHelper;

	public static IRepositoryHelper getRepositoryHelper() {
		// The single instance is created on the first call and returned from then on.
		if (repositoryHelper == null) {
			repositoryHelper = new WelmeVexRepositoryHelper();
		}
		return repositoryHelper;
	}

	@Override
	public IncomingReferencesInfo[] getIncomingReferences(String session, URI uri)
			throws IOException, RepositoryAuthentificationException, NonExistingResourceException {
		HttpURLConnection connection = open("/references?uri=" + encode(uri.toString()) + "&session=" + encode(session), "GET");
		// The 404 status is checked before checkResponse, which would otherwise report it as a
		// plain IOException.
		if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
			throw new NonExistingResourceException("The repository holds no " + uri);
		}
		checkResponse(connection, session);
		List<IncomingReferencesInfo> infos = new ArrayList<IncomingReferencesInfo>();
		BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
		try {
			String line;
			while ((line = in.readLine()) != null) {
				// The limit -1 keeps trailing empty fields: "a\tb\t" splits into ["a", "b", ""],
				// so a line with an empty last field still has three fields to decode.
				String[] fields = line.split("\t", -1);
				infos.add(new IncomingReferencesInfo(decode(fields[0]), decode(fields[1]), decode(fields[2])));
			}
		} finally {
			in.close();
		}
		return infos.toArray(new IncomingReferencesInfo[infos.size()]);
	}

	@Override
	public void commitChangeModel(String session, String modelUri, String messageId, String changeModel)
			throws IOException, RepositoryAuthentificationException {
		HttpURLConnection connection = open("/changes?model=" + encode(modelUri) + "&session=" + encode(session)
				+ "&messageId=" + encode(messageId), "POST");
		// Output must be enabled before getOutputStream; reading the response code in
		// checkResponse completes the request.
		connection.setDoOutput(true);
		connection.getOutputStream().write(changeModel.getBytes("UTF-8"));
		checkResponse(connection, session);
	}

	/**
	 * Opens a session for user on the server and answers its id.
	 */
	static String openSession(String user) throws IOException {
		HttpURLConnection connection = open("/sessions?user=" + encode(user), "POST");
		BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
		try {
			// The session id is the first line of the response, with surrounding whitespace
			// trimmed.
			return in.readLine().trim();
		} finally {
			in.close();
		}
	}

	private static HttpURLConnection open(String path, String method) throws IOException {
		// Every path begins with "/" and is appended to the base location as it stands.
		HttpURLConnection connection = (HttpURLConnection) new URL(
				RepositoryLocationHelper.getPropertyRepositoryLocation() + path).openConnection();
		connection.setRequestMethod(method);
		return connection;
	}

	private static void checkResponse(HttpURLConnection connection, String session)
			throws IOException, RepositoryAuthentificationException {
		// Repeated getResponseCode calls return the status already read, so they send no new
		// request.
		if (connection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
			throw new RepositoryAuthentificationException("The repository does not know the session " + session);
		}
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException("The repository answered " + connection.getResponseCode());
		}
	}

	private static String encode(String value) throws UnsupportedEncodingException {
		// Form encoding turns a space into "+": "a b" becomes "a+b", which decode reverses.
		return URLEncoder.encode(value, "UTF-8");
	}

	private static String decode(String value) throws UnsupportedEncodingException {
		return URLDecoder.decode(value, "UTF-8");
	}
}
