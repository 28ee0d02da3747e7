package com.jalvobex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.net.InetAddress;
import java.time.Duration;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.function.BooleanSupplier;

/** Test helper: starts the API stand-in (stubs/api) when it is not up, and runs the main looper until a condition holds. */
public final class StandIn {
	private static Process server;

	public static synchronized void ensure() throws Exception {
		if (up()) return;
		File java = new File(System.getProperty("java.home"), "bin/java");
		server = new ProcessBuilder(java.getPath(), "stubs/api/ApiServer.java").inheritIO().start();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> server.destroy()));
		for (int i = 0; i < 600 && !up(); i++) Thread.sleep(100);
		if (!up()) throw new IllegalStateException("API stand-in did not start");
	}

	private static boolean up() {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress(InetAddress.getByName("api.wallpapers.example"), 80), 200);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Idles the main looper (the app's request callbacks run there) until the condition holds or 20 s pass. */
	public static boolean await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (done.getAsBoolean()) return true;
			Thread.sleep(20);
		}
		return false;
	}
}
