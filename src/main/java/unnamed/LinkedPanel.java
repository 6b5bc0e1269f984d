package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class LinkedPanel extends Container
{
	public static int flagA;
	public static int flagB;
	public static int flagC;
	public static int flagD;
	public static int flagE;
	public static int flagF;
	private int childIndex;
	public Container selected;
	
	/**
	 * Adds the panel to updatables only once, however often it is called.
	 */
	public final void register()
	{
		final LinkedPanel panel = this;
		if (!ScreenManager.updatables.contains(panel))
		{
			ScreenManager.updatables.addElement(panel);
		}
		this.show();
	}
	
	public void unregister()
	{
		this.hide();
		ScreenManager.updatables.removeElement(this);
	}
	
	public final Container getChild(final int n)
	{
		final Container child = (Container)this.findChildById(n);
		if (child != null)
		{
			return child;
		}
		return null;
	}
	
	@Override
	protected void readFields(final DataInputStream dataInputStream) throws IOException
	{
		super.readFields(dataInputStream);
		this.childIndex = dataInputStream.readInt();
		// Without size data the panel is set from the screen dimensions.
		if (!this.hasSizeData())
		{
			this.setPosition(GameContext.screenWidth, GameContext.screenHeight);
		}
		// childIndex 0 means no child is selected. Otherwise that child is selected and resumed.
		if (this.childIndex == 0)
		{
			return;
		}
		final Container child = this.getChild(this.childIndex);
		if (child != null)
		{
			(this.selected = child).onResume();
		}
	}
	
	public final Container getSelected()
	{
		return this.selected;
	}
	
	/**
	 * selected must be non-null. The previous selection gets timer 6 before the switch.
	 */
	public final void setSelected(final Container selected)
	{
		if (this.selected != null)
		{
			final SceneNode previous = this.selected;
			previous.timer = 6;
		}
		(this.selected = selected).onResume();
	}
	
	public void onEnter()
	{
	}
	
	@Override
	public boolean isLoaded()
	{
		// Side effects: resets and unregisters, then always reports true.
		this.reset();
		this.unregister();
		return true;
	}
	
	static
	{
		LinkedPanel.flagB = 2;
		LinkedPanel.flagA = 4225;
		LinkedPanel.flagC = 2080;
		LinkedPanel.flagD = 8256;
		LinkedPanel.flagE = 520;
		LinkedPanel.flagF = 32784;
	}
}
