package com.sx.sporeaimod.example;

import java.nio.file.Path;

import standin.Console;
import standin.Host;

/**
 * Starts the stand-in game (Minecraft with Forge, single player) with the mod on the class path, its
 * files under ./run, and hands standard input to the console until it ends.
 */
public final class Main {
    private Main() {
    }

    public static void main(String[] args) {
        Host host = Host.start(Path.of("run"));
        try {
            Console.run(host, System.in, System.out);
        } finally {
            host.stop();
        }
    }
}
