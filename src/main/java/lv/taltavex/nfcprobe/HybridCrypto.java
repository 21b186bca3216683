/*
 * Holds the byte helpers and a two-message handshake over P-256 keys. HMAC-SHA256 drives hkdf,
 * which supplies keys to derive, advert and Handshake. CipherState wraps AES-GCM with a message
 * counter and block padding. Handshake needs this order of calls: construct, start, finish with
 * the peer's 81-byte reply, then send and receive, and clear at the end.
 */
package lv.taltavex.nfcprobe;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class HybridCrypto {
  static final byte[] EMPTY = new byte[0];

  static byte[] join(byte[]... parts) {
    int length = 0;
    for (byte[] part : parts) {
      length += part.length;
    }
    byte[] out = new byte[length];
    int offset = 0;
    for (byte[] part : parts) {
      System.arraycopy(part, 0, out, offset, part.length);
      offset += part.length;
    }
    return out;
  }

  static byte[] part(byte[] value, int start, int length) {
    return Arrays.copyOfRange(value, start, start + length);
  }

  static byte[] mac(byte[] key, byte[] data) throws Exception {
    Mac mac = Mac.getInstance("HmacSHA256");
    // An empty key is replaced by 32 zero bytes, because SecretKeySpec rejects an empty key array.
    mac.init(new SecretKeySpec(key.length == 0 ? new byte[32] : key, "HmacSHA256"));
    return mac.doFinal(data);
  }

  static byte[] hkdf(byte[] key, byte[] input, byte[] info, int length) throws Exception {
    // prk = HMAC(key, input). Each output block is HMAC(prk, previous block || info || counter
    // byte), with the counter starting at 1. A length of 96 therefore takes three 32-byte blocks,
    // and a length that is not a multiple of 32 is trimmed.
    byte[] prk = mac(key, input);
    byte[] out = EMPTY;
    byte[] last = EMPTY;
    for (int i = 1; out.length < length; i++) {
      last = mac(prk, join(last, info, new byte[] {(byte) i}));
      out = join(out, last);
    }
    return part(out, 0, length);
  }

  static byte[] derive(byte[] secret, byte[] salt, int purpose, int length) throws Exception {
    return hkdf(salt, secret, new byte[] {(byte) purpose, 0, 0, 0}, length);
  }

  static KeyPair key() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
    generator.initialize(new ECGenParameterSpec("secp256r1"));
    return generator.generateKeyPair();
  }

  static byte[] fixed(BigInteger value) {
    byte[] raw = value.toByteArray();
    byte[] out = new byte[32];
    // toByteArray may give 33 bytes, with a sign byte in front, or fewer than 32. This keeps the
    // last 32 bytes or left-pads with zeros; for example, a 31-byte value lands at offset 1.
    System.arraycopy(raw, Math.max(0, raw.length - 32), out, Math.max(0, 32 - raw.length), Math.min(32, raw.length));
    return out;
  }

  static byte[] pub(KeyPair key, boolean compressed) {
    ECPoint point = ((ECPublicKey) key.getPublic()).getW();
    if (!compressed) {
      return join(new byte[] {4}, fixed(point.getAffineX()), fixed(point.getAffineY()));
    }
    // The compressed form is 33 bytes, with prefix 2 for an even Y and 3 for an odd Y.
    byte prefix = (byte) (point.getAffineY().testBit(0) ? 3 : 2);
    return join(new byte[] {prefix}, fixed(point.getAffineX()));
  }

  static byte[] dh(KeyPair key, byte[] remote) throws Exception {
    // Only the 65-byte uncompressed encoding is accepted. X comes from bytes 1..32 and Y from
    // bytes 33..64, both read as unsigned.
    if (remote.length != 65 || remote[0] != 4) {
      throw new GeneralSecurityException("point");
    }
    ECParameterSpec params = ((ECPublicKey) key.getPublic()).getParams();
    PublicKey peer = KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(
        new ECPoint(new BigInteger(1, part(remote, 1, 32)), new BigInteger(1, part(remote, 33, 32))), params));
    KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
    agreement.init(key.getPrivate());
    agreement.doPhase(peer, true);
    return agreement.generateSecret();
  }

  static String digits(byte[] data) {
    // Bytes are read 7 at a time, little-endian. sizes[n] is the zero-padded width for an n-byte
    // chunk, so 7 bytes give 17 digits and a trailing 2-byte chunk gives 5 digits.
    int[] sizes = {0, 3, 5, 8, 10, 13, 15, 17};
    StringBuilder result = new StringBuilder();
    for (int offset = 0; offset < data.length; offset += 7) {
      int size = Math.min(7, data.length - offset);
      long value = 0;
      for (int i = 0; i < size; i++) {
        value |= (long) (data[offset + i] & 255) << (i * 8);
      }
      result.append(String.format(Locale.ROOT, "%0" + sizes[size] + "d", value));
    }
    return result.toString();
  }

  static byte[] advert(byte[] secret, byte[] encrypted) throws Exception {
    if (encrypted == null || encrypted.length != 20) {
      return null;
    }
    // The input is a 16-byte AES block plus a 4-byte cut HMAC tag. The first 32 derived bytes are
    // the AES key and the last 32 are the MAC key, and the tag is checked before decrypting.
    byte[] keys = derive(secret, EMPTY, 1, 64);
    byte[] block = part(encrypted, 0, 16);
    if (!MessageDigest.isEqual(part(mac(part(keys, 32, 32), block), 0, 4), part(encrypted, 16, 4))) {
      return null;
    }
    Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(part(keys, 0, 32), "AES"));
    byte[] plain = cipher.doFinal(block);
    return plain[0] == 0 ? plain : null;
  }

  static class CipherState {
    byte[] key;
    final boolean noncePrefix;
    long counter;

    CipherState(byte[] key, boolean noncePrefix) {
      this.key = key;
      this.noncePrefix = noncePrefix;
    }

    byte[] crypt(boolean encrypt, byte[] aad, byte[] input) throws Exception {
      if (counter >= 4294967295L) {
        throw new GeneralSecurityException("counter");
      }
      byte[] nonce = new byte[12];
      // The counter goes big-endian into a zero nonce, at offset 0 for handshake states and offset
      // 8 for transport states. It advances only after doFinal succeeds.
      ByteBuffer.wrap(nonce).putInt(noncePrefix ? 0 : 8, (int) counter);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
          new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
      cipher.updateAAD(aad);
      byte[] out = cipher.doFinal(input);
      counter++;
      return out;
    }

    byte[] encrypt(byte[] plain) throws Exception {
      // Padding is always 1 to 32 bytes, and the last byte holds the padding length minus one. For
      // example, 10 bytes become 32 with a last byte of 21, and 32 bytes become 64 with a last
      // byte of 31.
      int padding = 32 - plain.length % 32;
      byte[] padded = Arrays.copyOf(plain, plain.length + padding);
      padded[padded.length - 1] = (byte) (padding - 1);
      return crypt(true, EMPTY, padded);
    }

    byte[] decrypt(byte[] encrypted) throws Exception {
      byte[] padded = crypt(false, EMPTY, encrypted);
      if (padded.length == 0) {
        throw new GeneralSecurityException("padding");
      }
      // Reads back the stored count and rejects a count larger than the buffer.
      int padding = (padded[padded.length - 1] & 255) + 1;
      if (padding > padded.length) {
        throw new GeneralSecurityException("padding");
      }
      return part(padded, 0, padded.length - padding);
    }

    void clear() {
      Arrays.fill(key, (byte) 0);
    }
  }

  static class Handshake {
    byte[] handshakeHash;
    byte[] chainingKey;
    CipherState cipher;
    CipherState send;
    CipherState receive;
    final KeyPair identity;
    final KeyPair ephemeral;
    int stage;

    Handshake(KeyPair identity, byte[] pskHash) throws Exception {
      this(identity, key(), pskHash);
    }

    Handshake(KeyPair identity, KeyPair ephemeral, byte[] pskHash) throws Exception {
      this.identity = identity;
      this.ephemeral = ephemeral;
      String protocol = "Noise_KNpsk0_P256_AESGCM_SHA256";
      handshakeHash = Arrays.copyOf(protocol.getBytes(StandardCharsets.US_ASCII), 32);
      chainingKey = handshakeHash.clone();
      hash(new byte[] {1});
      hash(pub(identity, false));
      // The pre-shared value gives three 32-byte outputs: the chaining key, a value hashed in, and
      // the first cipher key.
      byte[] keys = hkdf(chainingKey, pskHash, EMPTY, 96);
      chainingKey = part(keys, 0, 32);
      hash(part(keys, 32, 32));
      cipher = new CipherState(part(keys, 64, 32), true);
    }

    void hash(byte[] value) throws Exception {
      handshakeHash = MessageDigest.getInstance("SHA-256").digest(join(handshakeHash, value));
    }

    void mix(byte[] value) throws Exception {
      byte[] keys = hkdf(chainingKey, value, EMPTY, 64);
      chainingKey = part(keys, 0, 32);
      cipher = new CipherState(part(keys, 32, 32), true);
    }

    byte[] start() throws Exception {
      // stage is incremented even when the check fails, so a repeated or failed call leaves this
      // handshake unusable.
      if (stage++ != 0) {
        throw new GeneralSecurityException("stage");
      }
      byte[] e = pub(ephemeral, false);
      hash(e);
      mix(e);
      // Encrypting an empty payload gives only the 16-byte tag, with the hash as AAD, so the
      // message is 65 + 16 = 81 bytes.
      byte[] encrypted = cipher.crypt(true, handshakeHash, EMPTY);
      hash(encrypted);
      return join(e, encrypted);
    }

    void finish(byte[] response) throws Exception {
      if (stage++ != 1 || response.length != 81) {
        throw new GeneralSecurityException("handshake");
      }
      byte[] re = part(response, 0, 65);
      hash(re);
      mix(re);
      // The two shared secrets are mixed in this order: ephemeral with remote ephemeral, then
      // identity with remote ephemeral.
      mix(dh(ephemeral, re));
      mix(dh(identity, re));
      byte[] encrypted = part(response, 65, 16);
      // The reply's 16 bytes must authenticate as an empty payload, or GCM throws.
      if (cipher.crypt(false, handshakeHash, encrypted).length != 0) {
        throw new GeneralSecurityException("payload");
      }
      hash(encrypted);
      // The first 32 bytes key send and the last 32 key receive, and both counters start at 0.
      byte[] keys = hkdf(chainingKey, EMPTY, EMPTY, 64);
      send = new CipherState(part(keys, 0, 32), false);
      receive = new CipherState(part(keys, 32, 32), false);
    }

    void clear() {
      Arrays.fill(handshakeHash, (byte) 0);
      Arrays.fill(chainingKey, (byte) 0);
      if (cipher != null) {
        cipher.clear();
      }
      if (send != null) {
        send.clear();
      }
      if (receive != null) {
        receive.clear();
      }
    }
  }
}
