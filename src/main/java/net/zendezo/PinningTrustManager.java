/*
 * Decides whether a server certificate chain is accepted by comparing it with pins given as hex
 * strings. The constructor decodes the pins once and also picks the platform's default
 * X509TrustManager as a delegate when one is available. checkServerTrusted first compares the full
 * encoded public key of the first chain entry with the regular pin. If that fails, it hashes the
 * later entries with SHA-256 and compares them with the hash pins. A match also runs the
 * delegate's own check when a delegate exists, and client checks and accepted issuers are passed
 * to the delegate.
 */
package net.zendezo;

import logging.Logger;
import logging.LoggerFactory;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * An {@link X509TrustManager} that trusts certificates whose public key
 * matches a hex pin, or whose chain contains a certificate matching a hex
 * SHA-256 pin.
 *
 * <p>Use {@link #PinningTrustManager(String, String[])}.
 */
public final class PinningTrustManager implements X509TrustManager {
    public static final Logger LOG = LoggerFactory.getLogger("PinningTrustManager");

    /**
     * Null when no default X509TrustManager could be obtained; a pin match is then enough on its
     * own.
     */
    public final X509TrustManager delegate;
    /**
     * Encoded public key bytes to match against the first certificate, or null when no regular pin
     * was given.
     */
    public final byte[] pin;
    /**
     * Decoded SHA-256 hash pins, or null when hashPins was null or empty, which turns the hash
     * check off.
     */
    public final byte[][] pins;

    public PinningTrustManager(String regularPin, String[] hashPins) {
        byte[] pin = null;
        if (regularPin != null) {
            pin = hexToBytes(regularPin);
        }

        this.pin = pin;

        int numHashPins;
        byte[][] bytePins = null;
        // The assignment inside the condition runs only when hashPins is not null.
        if (hashPins != null && (numHashPins = hashPins.length) > 0) {
            bytePins = new byte[numHashPins][];
            for (int hashI = 0; hashI < numHashPins; hashI++) {
                bytePins[hashI] = hexToBytes(hashPins[hashI]);
            }
        }

        this.pins = bytePins;

        X509TrustManager mainTrustManager = null;
        TrustManagerFactory factory = null;
        try {
            factory = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trust anchors.
            factory.init((KeyStore) null);
        } catch (NoSuchAlgorithmException e) {
        } catch (KeyStoreException e) {
            // When getInstance throws NoSuchAlgorithmException, factory is never assigned and
            // stays null, so both failures leave delegate null.
            factory = null;
        }
        if (factory != null) {
            // The first X509TrustManager that the factory offers becomes the delegate.
            for (TrustManager trustManager : factory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    mainTrustManager = (X509TrustManager) trustManager;
                    break;
                }
            }
        }

        this.delegate = mainTrustManager;
    }

    @Override
    public void checkServerTrusted(X509Certificate[] certChain, String authType) throws CertificateException {
        Certificate rootCert = certChain[0];
        // Compares raw key encodings, not a hash, so the regular pin must be the whole encoded
        // public key of certChain[0].
        boolean verified = this.pin != null && Arrays.equals(this.pin, rootCert.getPublicKey().getEncoded());
        if (verified) {
            if (this.delegate != null) {
                // A pin match does not bypass the delegate: a CertificateException from its check
                // still rejects the chain.
                this.delegate.checkServerTrusted(certChain, authType);
            }
        } else if (this.pins != null) {
            // Starts at index 1, so hash pins are compared only with certificates after the first
            // one in the chain.
            int i = 1;
            while (i < certChain.length) {
                Certificate cert = certChain[i];
                boolean certPinned = false;
                if (this.pins != null) {
                    try {
                        MessageDigest digest = MessageDigest
                                .getInstance("SHA-256");
                        // The hash covers the whole DER encoding of the certificate; if digesting
                        // or encoding fails, that certificate just counts as not pinned.
                        digest.update(cert.getEncoded());
                        byte[] encoded = digest.digest();

                        for (byte[] pin : this.pins) {
                            if (Arrays.equals(pin, encoded)) {
                                certPinned = true;
                                break;
                            }
                        }
                    } catch (NoSuchAlgorithmException e) {
                    } catch (CertificateEncodingException e) {
                    }
                }

                if (certPinned) {
                    verified = true;
                    if (this.delegate != null) {
                        this.delegate.checkServerTrusted(certChain, authType);
                    }

                    // The first pinned certificate decides, and later ones are not hashed.
                    break;
                }

                ++i;
            }
        }

        // Reached unverified when neither kind of pin matched or both pin sets are null.
        if (!verified) {
            throw new CertificateException("Certificate not pinned.");
        }
    }

    /**
     * Decodes two hex digits per byte, ignoring case; for example "0aFf" is lowercased to "0aff"
     * and gives 0x0A (0 * 16 + 10) and 0xFF (15 * 16 + 15), and an empty string gives an empty
     * array.
     */
    public static byte[] hexToBytes(String str) {
        String hex = str.toLowerCase();
        char[] hexC = hex.toCharArray();

        for (char c : hexC) {
            // Validation runs before any decoding, so one non-hex char, whitespace included,
            // rejects the whole pin.
            if ((c < 'a' || c > 'f') && (c < '0' || c > '9')) {
                throw new IllegalArgumentException(
                        "Pin String must only contain ASCII letters [a-fA-F] and numbers [0-9], found offending char: '"
                                + c + "'");
            }
        }

        int len = hexC.length;
        byte[] ret = new byte[len / 2];

        for (int i = 0; i < len; i += 2) {
            ret[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i + 1), 16));
        }

        return ret;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] certChain, String authType)
            throws CertificateException {
        if (this.delegate != null) {
            this.delegate.checkClientTrusted(certChain, authType);
            return;
        }

        // Without a delegate, client chains are refused with an unchecked
        // UnsupportedOperationException rather than a CertificateException.
        throw new UnsupportedOperationException();
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        if (this.delegate != null) return this.delegate.getAcceptedIssuers();
        // Returns an empty array, not null, when there is no delegate.
        return new X509Certificate[0];
    }
}
