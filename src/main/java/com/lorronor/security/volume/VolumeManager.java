/*
 * Declares a volume source: list Volume objects, pick one, refresh, give debug text and test a
 * path's mount point.
 */
package com.lorronor.security.volume;

import java.util.List;

public interface VolumeManager {
	public List<Volume> getVolumeList();
	public Volume getBestVolume();
	public void refresh();
	public String getDebugInfo();
	public boolean isPathInBadMountPoint(String absolutePath);
}
