// Stand-in for the framework's HttpFileDownloader (the framework is not available): an HTTP GET
// with Basic authentication (the user name and the secret holder's secret), tried up to the number
// of retries with the given interval between tries; the file is written and its digests computed.
package dtv.util.net.download;

import dtv.ipc.server.AbstractIpcSecretHolder;
import dtv.util.FileUtils;
import dtv.util.crypto.EncString;
import dtv.util.password.BasicAuthCredentials;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HttpFileDownloader {
    private static final Logger LOG = LogManager.getLogger(HttpFileDownloader.class);

    private String _userName;
    private AbstractIpcSecretHolder _passwordHolder;
    private int _numberOfRetries = 1;
    private long _intervalBetweenRetriesInMillis;

    public void setUserName(String argUserName) {
        _userName = argUserName;
    }

    public void setPasswordHolder(AbstractIpcSecretHolder argPasswordHolder) {
        _passwordHolder = argPasswordHolder;
    }

    /** @param argNumberOfRetries the number of tries, at least one */
    public void setNumberOfRetries(int argNumberOfRetries) {
        _numberOfRetries = argNumberOfRetries;
    }

    public void setIntervalBetweenRetriesInMillis(long argInterval) {
        _intervalBetweenRetriesInMillis = argInterval;
    }

    public SetOfHashes downloadFile(URL argUrl, File argTarget) throws IOException, InterruptedException {
        for (int attempt = 1; ; attempt++) {
            try {
                return download(argUrl, argTarget);
            } catch (IOException ex) {
                if (attempt >= _numberOfRetries) {
                    throw ex;
                }
                LOG.warn("Download of {} failed ({}); trying again in {} ms", argUrl, ex.getMessage(),
                        _intervalBetweenRetriesInMillis);
                Thread.sleep(_intervalBetweenRetriesInMillis);
            }
        }
    }

    private SetOfHashes download(URL argUrl, File argTarget) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) argUrl.openConnection();
        if (_userName != null && _passwordHolder != null) {
            connection.setRequestProperty("Authorization", BasicAuthCredentials.encodeBasicCredentialsHeader(_userName,
                    EncString.valueOf(_passwordHolder.getSecret().toCharArray()), StandardCharsets.UTF_8));
        }
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + argUrl);
            }
            List<MessageDigest> digests = new ArrayList<>();
            for (String algorithm : SetOfHashes.ALGORITHMS) {
                digests.add(MessageDigest.getInstance(algorithm));
            }
            FileUtils.buildDirectoryAsNeeded(argTarget.getAbsoluteFile().getParentFile());
            OutputStream out = Files.newOutputStream(argTarget.toPath());
            for (MessageDigest digest : digests) {
                out = new DigestOutputStream(out, digest);
            }
            try (InputStream in = connection.getInputStream(); OutputStream target = out) {
                in.transferTo(target);
            }
            return new SetOfHashes(digests);
        } catch (NoSuchAlgorithmException ex) {
            throw new IOException(ex);
        } finally {
            connection.disconnect();
        }
    }
}
