/*
 * Turns a set of platform SSL settings into one updatedaemon request path whose query string
 * carries each setting as a name=value pair. It keeps the settings object so callers can read back
 * what was sent. The path is built once in the constructor, and getMessageString only returns it.
 */
package com.tridium.platDaemon.message;

import com.tridium.platform.BPlatformSSLSettings;
import com.tridium.platform.daemon.message.XmlResponseMessage;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * UpdateSSLSettingsMessage sends the given SSL settings to the daemon.
 */
public class UpdateSSLSettingsMessage
    extends XmlResponseMessage
{
    public UpdateSSLSettingsMessage(BPlatformSSLSettings settings)
    {
        try
        {
            this.settings = settings;

            path = new StringBuffer("updatedaemon");
            // Boolean and numeric settings are appended in their string forms and the algorithm
            // type by its tag, giving for example
            // updatedaemon?sslEnabled=true&sslOnly=false&sslPort=443&sslAlgType=...
            path.append("?").append("sslEnabled=").append(settings.getSslEnabled())
                .append("&").append("sslOnly=").append(settings.getSslOnly())
                .append("&").append("sslPort=").append(settings.getSslPort())
                .append("&").append("sslAlgType=").append(settings.getSslAlgType().getTag())
                .append("&").append("requireStrongCipherSuites=").append(
                        settings.getRequireStrongCipherSuites());

            String alias = settings.getKeyAlias();

            try {
                // The alias may contain spaces or reserved characters, so it is URL-encoded, for
                // example a space becomes +, to keep the query well formed. The fallback only
                // strips spaces.
                alias = URLEncoder.encode(alias, "UTF-8");
            }
            catch (UnsupportedEncodingException e) {
                // fall back to stripping spaces if encoding is unavailable
                alias = alias.replaceAll(" ", "");
            }

            path.append("&").append("keyAlias=").append(alias);
        }
        catch(RuntimeException e)
        {
            // Runtime exceptions, such as the NullPointerException from a null settings or key
            // alias, are rethrown unchanged. Any checked exception is wrapped, so the constructor
            // declares none.
            throw e;
        }
        catch(Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    public String getMessageString()
    {
        return path.toString();
    }

    public BPlatformSSLSettings getSettings() { return settings; }

    private BPlatformSSLSettings settings;
    private StringBuffer path;

    public int getConnectionFlags()
    {
        return 12;
    }
}
