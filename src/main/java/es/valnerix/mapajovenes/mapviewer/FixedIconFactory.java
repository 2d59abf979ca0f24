/*
 * Icon factory that returns one fixed icon id for every feature type and selection state; when no
 * position was given, it falls back to the owning Facade's default marker positions.
 */
package es.valnerix.mapajovenes.mapviewer;

/* package */class FixedIconFactory implements Facade.IconFactory {
	
	final Facade owner;
	final int icon;
	final String iconPosition;
	
	/* package */FixedIconFactory(Facade owner, int icon, String iconPosition) {
		this.owner = owner;
		this.icon = icon;
		this.iconPosition = iconPosition;
	}
	
	@Override
	public int getIcon(String typeName, boolean selected) {
		return this.icon;
	}
	
	@Override
	public String getIconPosition(String typeName, boolean selected) {
		// A null iconPosition makes each call read the owner's current defaults, both initially
		// "TOP"; after owner.destroy() both defaults are null.
		return this.iconPosition != null ? this.iconPosition : selected ? owner.mDefaultSelectedIconPosition : owner.mDefaultIconPosition;
	}
}
