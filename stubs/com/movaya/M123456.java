package com.movaya;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the outside Try-n-Buy purchase wrapper that LBrain extends, written from LBrain's
 * calls alone. It always answers "not bought": tryNBuy_123456 shows one plain screen saying so and
 * never calls startApp_123456. No key, property, date or setting passes it.
 */
public abstract class M123456 extends MIDlet
{
	protected M123456()
	{
		constructor_123456();
	}

	public abstract void startApp_123456();

	public abstract void constructor_123456();

	/** Asks the purchase state; the stand-in's answer is always "not bought". */
	protected final void tryNBuy_123456()
	{
		if (isBought()) startApp_123456();
		else
		{
			Form form = new Form("LBrain");
			form.append("This game is not purchased.");
			Display.getDisplay(this).setCurrent(form);
		}
	}

	private boolean isBought()
	{
		return false;
	}
}
