/*
 * Turns calls on a reflective proxy into frame actions: a call named handleQuit exits through the
 * frame when canClose allows, and handleAbout shows the about box when it is enabled. Any other
 * method name does nothing and returns null. Each handled call reports back by calling
 * setHandled(boolean) on its first argument, the event.
 */
package app.accounting;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class ApplicationHandler implements InvocationHandler {

	final MainFrame frame;

	ApplicationHandler(MainFrame frame) {
		this.frame = frame;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		if ("handleQuit".equals(method.getName())) {
			if (this.frame.canClose()) {
				this.frame.exitOnClose();
			}

			// This is reached only when exitOnClose did not end the process, so false reports the
			// quit as refused.
			this.setHandled(args[0], false);
		} else if ("handleAbout".equals(method.getName())) {
			boolean handled = this.frame.isAboutEnabled();
			if (handled) {
				this.frame.showAbout();
			}

			this.setHandled(args[0], handled);
		}

		return null;
	}

	private void setHandled(Object fromEvent, Boolean handled) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		Method setHandled = fromEvent.getClass().getMethod("setHandled", Boolean.TYPE);
		setHandled.invoke(fromEvent, handled);
	}
}
