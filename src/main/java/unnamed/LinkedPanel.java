/*
 * Panel that puts itself on ScreenManager.updatables when registered, removes itself on unregister
 * or close, and tracks one selected child container. readFields reads the selected child's id,
 * sizes the panel to the screen when no size data was read, and resumes that child. setSelected
 * gives the old selection nextState 6 before resuming the new one.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class LinkedPanel extends Container
{
	public static int confirmKeys;
	public static int backKeys;
	public static int leftKeys;
	public static int rightKeys;
	public static int upKeys;
	public static int downKeys;
	private int selectedId;
	public Container selected;
	
	public final void register()
	{
		// The contains check keeps repeated register calls from adding the panel twice, though
		// show still runs each time.
		if (!ScreenManager.updatables.contains(this))
		{
			ScreenManager.updatables.addElement(this);
		}
		this.show();
	}
	
	public void unregister()
	{
		this.hide();
		ScreenManager.updatables.removeElement(this);
	}
	
	public final Container getChild(final int id)
	{
		return (Container)this.findChildById(id);
	}
	
	@Override
	protected void readFields(final DataInputStream dataInputStream) throws IOException
	{
		super.readFields(dataInputStream);
		this.selectedId = dataInputStream.readInt();
		if (!this.hasSizeData())
		{
			this.setSize(GameContext.screenWidth, GameContext.screenHeight);
		}
		// selectedId 0 means no child is selected. Otherwise that child is selected and resumed.
		if (this.selectedId == 0)
		{
			return;
		}
		final Container child = this.getChild(this.selectedId);
		// When no child has that id, selected keeps its earlier value.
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
	 * selected must be non-null. The previous selection gets nextState 6 before the switch.
	 */
	public final void setSelected(final Container selected)
	{
		if (this.selected != null)
		{
			this.selected.nextState = 6;
		}
		(this.selected = selected).onResume();
	}
	
	public void onHidden()
	{
	}
	
	@Override
	public boolean onClose()
	{
		// Clears the panel's state before it leaves the update list.
		this.reset();
		this.unregister();
		return true;
	}
	
	static
	{
		LinkedPanel.backKeys = 2;
		LinkedPanel.confirmKeys = 4225;
		LinkedPanel.leftKeys = 2080;
		LinkedPanel.rightKeys = 8256;
		LinkedPanel.upKeys = 520;
		LinkedPanel.downKeys = 32784;
	}
}
