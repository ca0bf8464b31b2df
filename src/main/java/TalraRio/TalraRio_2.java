/*
 * Runs the MIDlet lifecycle for a book reader. The first startApp builds a resource stream, shows
 * a splash screen, loads stored settings, starts a BookReader and passes it, with descriptor
 * properties, to the MainCanvas controller. Later starts show the screen that pauseApp saved.
 * destroyApp, also reached through exit, flushes settings and bookmarks.
 */
package TalraRio;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.AppSettings;
import unnamed.BookException;
import unnamed.BookReader;
import unnamed.BookmarkSaver;
import unnamed.MainCanvas;
import unnamed.ResourceStream;
import unnamed.SplashCanvas;

public class TalraRio_2 extends MIDlet {
	private Display display;
	private boolean initialized = false;
	private Displayable lastScreen;
	private BookReader bookReader;
	private MainCanvas controller;

	public TalraRio_2() {
	}

	public void startApp() {
		display = Display.getDisplay(this);
		// Setup runs once; a restart after pauseApp only restores the saved screen.
		if (!initialized) {
			initTalraRio();
			initialized = true;
		} else {
			display.setCurrent(lastScreen);
		}
	}

	public void pauseApp() {
		lastScreen = display.getCurrent();
		// BookmarkSaver records the bookmark entry when the MIDlet is suspended.
		new Thread(BookmarkSaver.getInstance()).start();
	}

	public void destroyApp(boolean unconditional) {
		AppSettings.getInstance().flush();
		BookmarkSaver.getInstance().flush();
		bookReader = null;
		controller = null;
		lastScreen = null;
	}

	public void initTalraRio() {
		ResourceStream source = null;
		try {
			source = new ResourceStream(getClass());
		} catch (BookException be) {
			be.printStackTrace();
		}

		showLoadingScreen();

		// These attributes come from the application descriptor or manifest; a missing one is
		// null.
		String rootName = this.getAppProperty("RootName");
		String title1 = this.getAppProperty("Title1");
		String title2 = this.getAppProperty("Title2");
		String title3 = this.getAppProperty("Title3");
		String mainMenu = this.getAppProperty("MainMenu");

		AppSettings model = AppSettings.getInstance();
		model.load();
		bookReader = new BookReader(rootName, source, false);
		controller = MainCanvas.getInstance();
		controller.init(display, rootName, false, bookReader, this, this, title1, title2, title3, mainMenu);
		controller.start();
	}

	public void exit() {
		// Flushing happens before notifyDestroyed, since the platform calls no destroyApp
		// afterwards.
		destroyApp(true);
		notifyDestroyed();
	}

	private void showLoadingScreen() {
		new SplashCanvas(display);
	}
}
