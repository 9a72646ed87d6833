package com.braratec.iscan.air;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The phone around the app in tests and in the start command: its Wi-Fi, its storage, and the
 * system's part of starting the activities and services the app asks for.
 */
public class Phone implements AutoCloseable {
	public static final int PORT = Integer.getInteger("fd3.port", 2323);

	/** SystemClock.sleep waits in real time, as on a device, so FD3Spicall's read loops wait for the scanner. */
	@Implements(SystemClock.class)
	public static class RealTimeSleep extends ShadowPausedSystemClock {
		@Implementation
		protected static void sleep(long ms) {
			try {
				Thread.sleep(ms);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			ShadowPausedSystemClock.sleep(ms);
		}
	}

	private final Application m_app = RuntimeEnvironment.getApplication();
	private final List<ServiceController<FD3Spicall>> m_services = new ArrayList<>();
	private ActivityController<? extends Activity> m_screen = null;

	/** Joins the Wi-Fi network with this SSID. */
	public void joinWifi(String ssid) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf((WifiManager) m_app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	/** Gives the pictures folder this many MiB of free space. */
	public void storage(int nFreeMiB) {
		ShadowStatFs.registerStats(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), 1 << 20, nFreeMiB * 256, nFreeMiB * 256);
	}

	/** Mounts primary storage at .../mnt/sdcard and an expansion card beside it, at .../mnt/extsd. */
	public File expansionCard() throws IOException {
		File mnt = new File(Files.createTempDirectory("phone").toFile(), "mnt");
		File card = new File(mnt, "extsd");
		card.mkdirs();
		File primary = new File(mnt, "sdcard");
		primary.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(primary.toPath());
		ShadowEnvironment.setExternalStoragePublicDirectory(primary.toPath());
		ShadowStatFs.registerStats(card, 1 << 20, 1 << 20, 1 << 20);
		ShadowStatFs.registerStats(new File(card, "Pictures"), 1 << 20, 1 << 20, 1 << 20);
		return card;
	}

	/** Opens the launcher screen, as tapping the app's icon does. */
	public FD3Scan launch() {
		open(new Intent(m_app, FD3Scan.class));
		return (FD3Scan) screen();
	}

	public Activity screen() {
		return m_screen.get();
	}

	/**
	 * Runs the app until done holds or about seconds have passed: the main thread's messages,
	 * the services and activities the app starts. Returns done's last value.
	 */
	public boolean runUntil(BooleanSupplier done, int seconds) throws InterruptedException {
		for (int i = 0; i < seconds * 50; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent service = shadowOf(m_app).getNextStartedService();
			Intent activity = shadowOf(m_app).getNextStartedActivity();
			if (service != null) {
				ServiceController<FD3Spicall> controller = Robolectric.buildService(FD3Spicall.class, service).create();
				m_services.add(controller);
				controller.startCommand(0, m_services.size());
			}
			if (activity != null) {
				open(activity);
			}
			if (done.getAsBoolean()) {
				return true;
			}
			Thread.sleep(20);
		}
		return done.getAsBoolean();
	}

	/** Runs the app for a while, for what must not happen. */
	public void run(int seconds) throws InterruptedException {
		runUntil(() -> false, seconds);
	}

	private void open(Intent intent) {
		ActivityController<? extends Activity> old = m_screen;
		try {
			m_screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		if (old != null) {
			leave(old);
		}
	}

	private static void leave(ActivityController<? extends Activity> screen) {
		screen.pause().stop();
		if (screen.get().isFinishing()) {
			screen.destroy();
		}
	}

	/** A scanner that takes connections and never answers; counts them. */
	public static class SilentScanner extends Thread implements AutoCloseable {
		private final ServerSocket m_server = new ServerSocket();
		private final List<Socket> m_connections = new ArrayList<>();

		public SilentScanner() throws IOException {
			m_server.bind(new InetSocketAddress("127.0.0.1", PORT));
			setDaemon(true);
			start();
		}

		@Override
		public void run() {
			try {
				while (true) {
					Socket socket = m_server.accept();
					synchronized (m_connections) {
						m_connections.add(socket);
					}
				}
			} catch (IOException e) {
				// closed
			}
		}

		public int connections() {
			synchronized (m_connections) {
				return m_connections.size();
			}
		}

		@Override
		public void close() throws IOException, InterruptedException {
			m_server.close();
			join();
			synchronized (m_connections) {
				for (Socket socket : m_connections) {
					socket.close();
				}
			}
		}
	}

	/** Leaves the screen and stops the services, so no timer or thread outlives the test. */
	@Override
	public void close() {
		if (m_screen != null) {
			leave(m_screen);
		}
		for (ServiceController<FD3Spicall> service : m_services) {
			service.destroy();
		}
	}
}
