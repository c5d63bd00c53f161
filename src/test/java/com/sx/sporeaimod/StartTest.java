package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StartTest {
    @Test
    void typedCurrentCommandReachesThePlayer() {
        try (TestGame game = TestGame.start()) {
            game.tick(2);
            String reply = game.command("/sporemind current");
            assertTrue(reply.contains("当前心智"), reply);
        }
        try (TestGame again = TestGame.start()) {
            again.tick(2);
            String reply = again.command("/sporemind current");
            assertTrue(reply.contains("当前心智"), reply);
        }
    }
}
