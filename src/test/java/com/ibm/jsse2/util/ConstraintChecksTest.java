/*
 * Runs ConstraintChecks.check over seven fixture chains under each ConstraintMode. Each result
 * string has one character per entry, in ENTRIES order.
 */
package com.ibm.jsse2.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.security.AlgorithmConstraints;

import org.junit.jupiter.api.Test;

import com.ibm.jsse2.Fixture;
import com.ibm.jsse2.util.ConstraintChecks.ConstraintMode;

class ConstraintChecksTest {
    private static final String[][] ENTRIES = {
        {"keys.p12", "rsa"}, {"keys.p12", "ec"}, {"keys.p12", "weak"}, {"other.p12", "sha1"},
        {"other.p12", "md5"}, {"other.p12", "p256"}, {"other.p12", "p384"}};

    /** Which of the entries' chains meet the mode, as a string of + and -. */
    private static String passes(ConstraintMode mode, AlgorithmConstraints constraints) throws Exception {
        StringBuilder result = new StringBuilder();
        for (String[] entry : ENTRIES) {
            // Positions follow ENTRIES: "++---++" means rsa and ec pass, weak, sha1 and md5 fail,
            // and p256 and p384 pass.
            result.append(ConstraintChecks.check(Fixture.chain(entry[0], entry[1]), mode, constraints) ? '+' : '-');
        }
        return result.toString();
    }

    @Test
    void eachProfileHasItsRules() throws Exception {
        //                                                  rsa ec weak sha1 md5 p256 p384
        assertEquals("++---++", passes(ConstraintMode.SP800_131_STRICT, null));
        assertEquals("++++-++", passes(ConstraintMode.SP800_131_TRANS, null));
        assertEquals("-----++", passes(ConstraintMode.SUITEB_128, null));
        assertEquals("------+", passes(ConstraintMode.SUITEB_192, null));
    }

    @Test
    void constraintsMustPermitEveryKey() throws Exception {
        // Refusing EC keys under the strict mode turns ec, p256 and p384 to failures, leaving only
        // rsa passing.
        assertEquals("+------", passes(ConstraintMode.SP800_131_STRICT, Fixture.refusing(null, "EC")));
    }
}
