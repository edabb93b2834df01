/*
 * Represents one menu entry as an integer id, a flag bitmask and title and icon resource ids, plus
 * two URL strings used as analytics event names. Equality, hashing and ordering all depend on the
 * id alone, so lists and sets treat two items with the same id as the same entry. Static helpers
 * edit menu lists in place, one removing an entry by id and the other keeping only entries that
 * carry required flags. MenuCallbacks defines what a menu host provides, and NullMenuCallbacks
 * answers every call with an empty or negative result.
 */
package com.pelvabex.sugarsync;

import android.view.View;

import com.pelvabex.app.android.Analytics;

import java.util.ArrayList;

public class MenuItem2 implements Comparable<MenuItem2> {
    protected int flags;
    protected int iconRes;
    protected int id;
    protected int overrideTitleRes;
    protected int titleRes;
    protected String helpUrl;
    protected String url;

    /**
     * Defaults to the about title and sync icon with no flags, id 0 and no title override; -1
     * marks the override as unset.
     */
    protected MenuItem2()
    {
        this.titleRes = R.string.menu_about;
        this.flags = 0;
        this.id = 0;
        this.iconRes = R.drawable.option_sync_white;
        this.overrideTitleRes = -1;
        this.url = null;
        this.helpUrl = null;
    }

    public MenuItem2(int id)
    {
        this();
        this.id = id;
    }

    /**
     * Removes only the first item with the id and reports whether one was found.
     */
    public static boolean removeById(ArrayList<MenuItem2> list, int id)
    {
        int index = 0;
        while (index < list.size()) {
            if (list.get(index).getId() == id) {
                list.remove(index);
                return true;
            } else {
                index++;
            }
        }
        return false;
    }

    /**
     * Walks backwards so that a removal does not shift items not yet visited. An item survives
     * only if it has every requested bit, so with required 0b0100, flags 0b0101 stay and 0b0001
     * go.
     */
    public static void filterByFlags(ArrayList<MenuItem2> list, int flags)
    {
        int index = (list.size() - 1);
        while (index >= 0) {
            if ((list.get(index).getFlags() & flags) != flags) {
                list.remove(index);
            }
            index--;
        }
    }

    @Override
    public boolean equals(Object o)
    {
        // Compares ids only, matching hashCode, which returns the id itself.
        return o instanceof MenuItem2 && this.id == ((MenuItem2) o).id;
    }

    public void addFlags(int newFlags)
    {
        this.flags = (this.flags | newFlags);
    }

    @Override
    public int compareTo(MenuItem2 another)
    {
        // Sorts by ascending id.
        return (this.id - another.id);
    }

    public int getFlags()
    {
        return this.flags;
    }

    @Override
    public int hashCode()
    {
        return this.id;
    }

    public int getId()
    {
        return this.id;
    }

    public int getIcon()
    {
        return this.iconRes;
    }

    public int getTitle()
    {
        return this.titleRes;
    }

    public int getDisplayTitle()
    {
        // Prefers the override title, then the regular title, and falls back to the about string
        // when both are -1.
        if (this.overrideTitleRes != -1) {
            return this.overrideTitleRes;
        }
        if (this.titleRes != -1) {
            return this.titleRes;
        }
        return R.string.menu_about;
    }

    public boolean isEnabled()
    {
        return (this.flags & MenuContextAction.DISABLED_FLAG) != MenuContextAction.DISABLED_FLAG;
    }

    public boolean isPinned()
    {
        // Tests bit 64 of the flags.
        return (this.flags & 64) == 64;
    }

    public boolean isMore()
    {
        return (this.flags & MenuContextAction.MORE_FLAG) == MenuContextAction.MORE_FLAG;
    }

    public void logEvent(int op)
    {
        String event = null;
        switch (op) {
            case 1:
                event = this.url;
                break;
            case 2:
                event = this.helpUrl;
                break;
        }
        if (event != null) {
            Analytics.logEvent(event);
        }
    }

    public void setFlags(int flags)
    {
        this.flags = flags;
    }

    public void setTitleResId(int titleRes)
    {
        this.titleRes = titleRes;
    }

    public void setIconId(int iconRes)
    {
        this.iconRes = iconRes;
    }

	public String getSubtitle() {
		return null;
	}

	public static abstract interface MenuCallbacks {
		public abstract ArrayList<MenuItem2> loadChildren(String id);
		public abstract void onSelect(MenuItem2 item);
		public abstract boolean handleUrl(String url);
		public abstract void refreshItems();
		public abstract void onSelectionFinished();
		public abstract boolean hasQuickActions();
		public abstract void onPermissions(MenuItem2 item, String[] permissions);
		public abstract View getSelectionHeader();
	}

	/**
	 * Lets code that needs a MenuCallbacks work without a host: it loads no children, handles no
	 * URL and has no quick actions or header.
	 */
	public static class NullMenuCallbacks implements MenuCallbacks {
		@Override
		public ArrayList<MenuItem2> loadChildren(String id) {
			return new ArrayList<MenuItem2>();
		}

		@Override
		public void onSelect(final MenuItem2 item) {	}

		@Override
		public boolean handleUrl(final String url) {
			return false;
		}

		@Override
		public void refreshItems() { }
		@Override
		public void onSelectionFinished() { }
		@Override
		public boolean hasQuickActions() { return false; }
		@Override
		public void onPermissions(MenuItem2 item, String[] permissions) { }
		@Override
		public View getSelectionHeader() { return null; }
	}
}
