package org.readium.sdk.android.launcher;

import java.util.HashMap;
import java.util.Map;

import org.readium.sdk.android.Container;

/**
 * The books open in this process, by their native pointer, so that the reader's activities can share
 * a container through the long "container_id" extra.
 */
public class ContainerHolder {
	private static final ContainerHolder instance = new ContainerHolder();
	private final Map<Long, Container> containers = new HashMap<Long, Container>();

	public static ContainerHolder getInstance() {
		return instance;
	}

	/** The open book with this id, or null. */
	public Container get(long id) {
		return containers.get(id);
	}

	public void put(long id, Container container) {
		containers.put(id, container);
	}

	public void remove(long id) {
		containers.remove(id);
	}
}
