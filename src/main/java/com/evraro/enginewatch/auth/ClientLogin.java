/*
 * Posts credentials as a UTF-8 form over the supplied HTTP client and parses the key=value
 * response body with Properties. A 200 status stores the Auth value as the token. Any other status
 * maps the Error value onto the enum and throws it. token and error persist on the instance
 * between calls, and a failed call leaves any earlier token unchanged.
 */
package com.evraro.enginewatch.auth;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class ClientLogin {

    public enum Error {
        BadAuthentication, NotVerified, TermsNotAgreed, CaptchaRequired, Unknown, AccountDeleted, AccountDisabled, ServiceDisabled, ServiceUnavailable
    }

    private String token;

    private Error error;

    private final Properties properties = new Properties();

    private DefaultHttpClient client;

    public ClientLogin(final DefaultHttpClient client) {
        this.client = client;
    }

    public String getToken() {
        return token;
    }

    public Error getError() {
        return error;
    }

    /**
     * Creates its own default HTTP client when none is supplied.
     */
    public ClientLogin() {
        this(new DefaultHttpClient());
    }

    public void login(final String user, final String password, final String service) throws ClientProtocolException,
            IOException, AuthenticationException {

        final HttpPost post = new HttpPost("https://www.google.com/accounts/ClientLogin");

        final List<NameValuePair> values = new ArrayList<NameValuePair>();

        values.add(new BasicNameValuePair("Email", user));
        values.add(new BasicNameValuePair("Passwd", password));
        values.add(new BasicNameValuePair("service", service));
        values.add(new BasicNameValuePair("accountType", "HOSTED_OR_GOOGLE"));
        values.add(new BasicNameValuePair("source", "examplevendor-enginewatch-1.0"));

        final UrlEncodedFormEntity entity = new UrlEncodedFormEntity(values, "UTF-8");

        post.setEntity(entity);

        HttpResponse response = null;

        try {
            response = client.execute(post);

            // Clearing first keeps keys from an earlier response out of this one.
            properties.clear();

            // The body is parsed before the status check, so the Error line is available on
            // failure.
            properties.load(response.getEntity().getContent());

            if (response.getStatusLine().getStatusCode() != 200) {
                // An Error code missing from the enum, or no Error line at all, counts as Unknown.
                error = Error.Unknown;
                // The loop has no break, but enum names are unique, so at most one constant
                // matches.
                for (Error known : Error.values()) {
                    if (known.name().equals(properties.getProperty("Error"))) {
                        error = known;
                    }
                }
                throw new AuthenticationException(error);
            } else {
                token = properties.getProperty("Auth");
            }
        } finally {
            if (response != null) {
                // Consuming the entity releases the connection, and running this in finally makes
                // it happen on the throwing path too.
                response.getEntity().consumeContent();
            }
        }
    }

}
