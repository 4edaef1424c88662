/*
 * Holds one side of a finite-field Diffie-Hellman exchange. A constructor fixes the group p and g,
 * either a built-in pair chosen by a flag and the crypto policy or a caller-supplied pair. It then
 * calls generateKeys, which keeps the private key and public value Y of the first generated pair
 * that passes KeyUtil's check. deriveSecret later combines that stored private key with a peer's
 * public value under the same p and g to produce a SecretKey. The algorithm names, debug messages
 * and hexadecimal group constants all come from a string table that the static initializer decodes
 * once, at class load.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.net.ssl.SSLHandshakeException;

import com.ibm.jsse2.util.KeyUtil;

final class DhKeyExchange {
   /**
    * Group modulus, passed as the p of every DHParameterSpec and DHPublicKeySpec built here.
    */
   private BigInteger prime;
   private BigInteger generator;
   /**
    * Overwritten on every generation attempt, so it always belongs to the pair whose public value
    * was accepted last.
    */
   private PrivateKey privateKey;
   private BigInteger publicValue;
   /**
    * Extra generation attempts after the first; set to 2 in the static initializer, giving at most
    * three key pairs.
    */
   private static int maxRetries;
   private static final Debug debug;
   static final BigInteger dhPrimeDefault;
   static final BigInteger dhGeneratorDefault;
   static final BigInteger dhPrimeSecondary;
   static final BigInteger dhPrimeAlt;
   static final BigInteger dhGeneratorAlt;
   static final BigInteger dhPrimeTertiary;
   static final BigInteger dhPrimeExport;
   static final BigInteger dhGeneratorExport;
   static final BigInteger dhPrimeLarge;
   /**
    * Decoded table of 18 entries; the indexes used below select algorithm names, messages and hex
    * constants.
    */
   private static final String[] decodedStrings;

   /**
    * With useAlternateGroup false the default pair is always used; otherwise the crypto policy
    * picks the alternate pair only when mode is not 1 and flags are 0, and the export pair in
    * every other case.
    */
   DhKeyExchange(boolean useAlternateGroup, SecureRandom random) {
      if(useAlternateGroup) {
         if(CryptoPolicy.getMode() != 1 && CryptoPolicy.getFlags() == 0) {
            this.prime = dhPrimeAlt;
            this.generator = dhGeneratorAlt;
         } else {
            this.prime = dhPrimeExport;
            this.generator = dhGeneratorExport;
         }
      } else {
         this.prime = dhPrimeDefault;
         this.generator = dhGeneratorDefault;
      }

      // Generation uses the fields just set, so getP and getG always describe the group of the
      // generated key.
      this.generateKeys(this.prime, this.generator, random);
   }

   DhKeyExchange(BigInteger prime, BigInteger generator, SecureRandom random) {
      this.prime = prime;
      this.generator = generator;
      this.generateKeys(prime, generator, random);
   }

   /**
    * Builds a generator for the given group from CipherFactory and keeps the first valid pair;
    * every GeneralSecurityException is rethrown unchecked, so callers see a RuntimeException
    * rather than a checked failure.
    */
   void generateKeys(BigInteger prime, BigInteger generator, SecureRandom random) {
      try {
         KeyPairGenerator keyPairGenerator = CipherFactory.getKeyPairGenerator(decodedStrings[4]);
         keyPairGenerator.initialize(new DHParameterSpec(prime, generator), random);
         if(debug != null && Debug.isOn(decodedStrings[1])) {
            System.out.println(decodedStrings[8] + keyPairGenerator.getProvider());
         }

         DHPublicKeySpec spec = this.generateValidKeyPair(keyPairGenerator);
         // A null spec arises only if the retry loop never runs, which needs a negative
         // maxRetries; otherwise the loop returns or throws.
         if(spec != null) {
            this.publicValue = spec.getY();
         } else {
            throw new RuntimeException(decodedStrings[7]);
         }
      } catch (GeneralSecurityException e) {
         throw new RuntimeException(decodedStrings[7], e);
      }
   }

   /**
    * Reads Y, P and G straight from a DHPublicKey; any other key goes through a KeyFactory
    * conversion, and any failure there is wrapped in a RuntimeException.
    */
   static DHPublicKeySpec toKeySpec(PublicKey key) {
      if(key instanceof DHPublicKey) {
         DHPublicKey dhKey = (DHPublicKey)key;
         DHParameterSpec params = dhKey.getParams();
         return new DHPublicKeySpec(dhKey.getY(), params.getP(), params.getG());
      } else {
         try {
            KeyFactory factory = CipherFactory.getKeyFactory(decodedStrings[6]);
            return factory.getKeySpec(key, DHPublicKeySpec.class);
         } catch (Exception e) {
            throw new RuntimeException(e);
         }
      }
   }

   BigInteger getP() {
      return this.prime;
   }

   BigInteger getG() {
      return this.generator;
   }

   BigInteger getY() {
      return this.publicValue;
   }

   /**
    * Rebuilds the peer's public key from its bare Y using this side's p and g, optionally
    * validates it, then runs a one-step key agreement with the stored private key.
    */
   SecretKey deriveSecret(BigInteger peerPublicValue, boolean skipValidation) throws IOException {
      try {
         KeyFactory factory = CipherFactory.getKeyFactory(decodedStrings[4]);
         DHPublicKeySpec spec = new DHPublicKeySpec(peerPublicValue, this.prime, this.generator);
         // The key is built before validation, so a value the factory rejects surfaces as a
         // RuntimeException, not as a handshake exception.
         PublicKey peerKey = factory.generatePublic(spec);
         KeyAgreement agreement = CipherFactory.getKeyAgreement(decodedStrings[4]);
         if(debug != null && Debug.isOn(decodedStrings[1])) {
            System.out.println(decodedStrings[2] + agreement.getProvider());
         }

         if(!skipValidation) {
            try {
               KeyUtil.checkKeySpec(spec);
            } catch (InvalidKeyException e) {
               // Turning the check failure into SSLHandshakeException, an IOException, lets the
               // caller treat a bad peer value as a failed handshake.
               throw new SSLHandshakeException(e.getMessage());
            }
         }

         // Needs generateKeys to have run, which both constructors guarantee.
         agreement.init(this.privateKey);
         if(debug != null && Debug.isOn(decodedStrings[1])) {
            System.out.println(decodedStrings[0] + agreement.getProvider());
         }

         // A two-party exchange has a single phase, so the peer key is supplied as the last phase.
         agreement.doPhase(peerKey, true);
         return agreement.generateSecret(decodedStrings[5]);
      } catch (GeneralSecurityException e) {
         throw new RuntimeException(decodedStrings[3], e);
      }
   }

   // Generates key pairs until one passes validation, giving up after maxRetries extra attempts.
   private DHPublicKeySpec generateValidKeyPair(KeyPairGenerator keyPairGenerator) throws GeneralSecurityException {
      // Attempts run from 0 to maxRetries inclusive; with maxRetries 2, attempts 0, 1 and 2 are
      // made.
      for(int attempt = 0; attempt <= maxRetries; ++attempt) {
         KeyPair pair = keyPairGenerator.generateKeyPair();
         this.privateKey = pair.getPrivate();
         DHPublicKeySpec spec = toKeySpec(pair.getPublic());

         try {
            KeyUtil.checkKeySpec(spec);
            return spec;
         } catch (InvalidKeyException e) {
            // Only the final failed attempt propagates the InvalidKeyException; earlier failures
            // fall through to a new pair.
            if(attempt == maxRetries) {
               throw e;
            }
         }
      }

      return null;
   }

   // First decoding step: a single-character string has its character XORed with 0x54.
   private static char[] decodeChars(String value) {
      // Arrays of any length other than one come back unchanged; a single character is XORed with
      // 84.
      char[] chars = value.toCharArray();
      int length;

      do {
         length = chars.length;
         if(length != 1) {
            return chars;
         }
      } while(length == 0);

      chars[0] ^= 84;
      return chars;
   }

   // Second decoding step: XORs each character with a repeating five-value key.
   private static String decodeString(char[] chars) {
      // The key cycles with index % 5; for example index 7 gives 7 % 5 = 2, so that character is
      // XORed with 41. The result is interned.
      int length = chars.length;
      int index = 0;
      // A one-character array skips the first bound check, so index 0 is XORed before 1 <= 1 ends
      // the loop; an empty array returns at once.
      boolean checkEnd = length != 1;

      while(true) {
         if(checkEnd) {
            if(length <= index) {
               return (new String(chars)).intern();
            }

            checkEnd = false;
         }

         int key;
         switch(index % 5) {
         case 0:
            key = 25;
            break;
         case 1:
            key = 40;
            break;
         case 2:
            key = 41;
            break;
         case 3:
            key = 55;
            break;
         default:
            key = 84;
         }

         chars[index] = (char)(chars[index] ^ key);
         ++index;
         checkEnd = true;
      }
   }

   // Decodes the string table and builds the Diffie-Hellman group parameters from it.
   static {
      // The state machine fills the table in order: state -1 (default) writes slot 0, and each
      // state n from 0 to 16 writes slot n+1, so slot 17 is written last.
      String[] strings = new String[18];
      int state = -1;
      String encoded = "";
      String[] target = strings;
      int slot = 0;

      decode:
      while(true) {
         String decoded = decodeString(decodeChars(encoded));
         switch(state) {
         case 0:
            target[slot] = decoded;
            target = strings;
            slot = 2;
            encoded = "";
            state = 1;
            break;
         case 1:
            target[slot] = decoded;
            target = strings;
            slot = 3;
            encoded = "";
            state = 2;
            break;
         case 2:
            target[slot] = decoded;
            target = strings;
            slot = 4;
            encoded = "";
            state = 3;
            break;
         case 3:
            target[slot] = decoded;
            target = strings;
            slot = 5;
            encoded = "";
            state = 4;
            break;
         case 4:
            target[slot] = decoded;
            target = strings;
            slot = 6;
            encoded = "";
            state = 5;
            break;
         case 5:
            target[slot] = decoded;
            target = strings;
            slot = 7;
            encoded = "";
            state = 6;
            break;
         case 6:
            target[slot] = decoded;
            target = strings;
            slot = 8;
            encoded = "";
            state = 7;
            break;
         case 7:
            target[slot] = decoded;
            target = strings;
            slot = 9;
            encoded = "";
            state = 8;
            break;
         case 8:
            target[slot] = decoded;
            target = strings;
            slot = 10;
            encoded = "";
            state = 9;
            break;
         case 9:
            target[slot] = decoded;
            target = strings;
            slot = 11;
            encoded = "";
            state = 10;
            break;
         case 10:
            target[slot] = decoded;
            target = strings;
            slot = 12;
            encoded = "";
            state = 11;
            break;
         case 11:
            target[slot] = decoded;
            target = strings;
            slot = 13;
            encoded = "";
            state = 12;
            break;
         case 12:
            target[slot] = decoded;
            target = strings;
            slot = 14;
            encoded = "";
            state = 13;
            break;
         case 13:
            target[slot] = decoded;
            target = strings;
            slot = 15;
            encoded = "";
            state = 14;
            break;
         case 14:
            target[slot] = decoded;
            target = strings;
            slot = 16;
            encoded = "";
            state = 15;
            break;
         case 15:
            target[slot] = decoded;
            target = strings;
            slot = 17;
            encoded = "";
            state = 16;
            break;
         case 16:
            target[slot] = decoded;
            // Everything static is published only after all 18 slots are filled, because each
            // constant below indexes the table.
            decodedStrings = strings;
            maxRetries = 2;
            // Later debug output is guarded by a null check on this instance as well as
            // Debug.isOn.
            debug = Debug.getInstance(decodeString(decodeChars("")));
            // Each group constant is parsed as base 16 from its table slot.
            dhPrimeDefault = new BigInteger(decodedStrings[17], 16);
            dhGeneratorDefault = new BigInteger(decodedStrings[10], 16);
            dhPrimeSecondary = new BigInteger(decodedStrings[14], 16);
            dhPrimeAlt = new BigInteger(decodedStrings[13], 16);
            dhGeneratorAlt = new BigInteger(decodedStrings[12], 16);
            dhPrimeTertiary = new BigInteger(decodedStrings[15], 16);
            dhPrimeExport = new BigInteger(decodedStrings[9], 16);
            dhGeneratorExport = new BigInteger(decodedStrings[11], 16);
            dhPrimeLarge = new BigInteger(decodedStrings[16], 16);
            break decode;
         default:
            target[slot] = decoded;
            target = strings;
            slot = 1;
            encoded = "";
            state = 0;
         }
      }
   }
}
