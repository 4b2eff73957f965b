/*
 * Base class for the work tests. Its assertMessage fails unless lang(key) is among the player's
 * action bar texts, and on failure it lists the texts that arrived.
 */
package com.g2806.npcdynamics.work;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.g2806.npcdynamics.GameTestBase;

abstract class WorkAssists extends GameTestBase {

    protected void assertMessage(String key) {
        assertTrue(texts(player.actionBarMessages).contains(lang(key)), () -> key + " not in " + texts(player.actionBarMessages));
    }
}
