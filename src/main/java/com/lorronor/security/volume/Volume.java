/*
 * Holds one storage volume's label, mount point and removable flag, plus a writable flag that
 * starts true and can be changed later; removable is fixed at construction since it has no setter.
 */
package com.lorronor.security.volume;

public class Volume {	
	
	private String mLabel;
	private String mMountPoint;
	private boolean mRemovable;
	private boolean mWritable;

	public Volume(String label, String mountPoint, boolean removable) {
		mLabel = label;
		mMountPoint = mountPoint;
		mRemovable = removable;
		mWritable = true;
	}

	public String getLabel() {
		return mLabel;
	}

	public String getMountPoint() {
		return mMountPoint;
	}
	
	/**
	 * Adds a slash only when one is missing, so "/mnt/sdcard" becomes "/mnt/sdcard/" and
	 * "/mnt/sdcard/" comes back unchanged.
	 */
	public String getMountPointEndedWithSlash() {
		return getMountPoint().endsWith("/") ? getMountPoint() : (getMountPoint() + "/");
	}

	public boolean isRemovable() {
		return mRemovable;
	}

	public boolean isWritable() {
		return mWritable;
	}

	public void setLabel(String label) {
		mLabel = label;
	}

	public void setMountPoint(String mountPoint) {
		mMountPoint = mountPoint;
	}

	public void setWritable(boolean writable) {
		mWritable = writable;
	}
	
	@Override
	public String toString() {
		return "label: " + getLabel() + ", mount point: " + getMountPoint() + ", removable: " + isRemovable();
	}
}
