/*
 * Reads a properties file whose keys are STARTLEVEL_PREFIX followed by a positive number and whose
 * values are comma-separated bundle locations. It sets each named bundle's start level, then
 * returns the bundles ordered by ascending level. loadStartLevels fills bundlesByLevel and trims
 * levels to the levels it recorded. orderBundles sorts those levels and concatenates their bundle
 * lists. Every unlisted bundle is placed at level 1, right after the bundles explicitly listed
 * there.
 */
package com.fenreren.soar.loader.delegation;

import com.base.util.ArraySorter;
import com.fenreren.soar.bundle.error.ErrorMessages;
import com.fenreren.soar.bundle.model.Bundle;
import com.fenreren.soar.error.ErrorPrinter;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

public class StartLevelConfig {
	/**
	 * Maps a level to the bundles named for it; a level is present only if at least one of its
	 * bundles was found.
	 */
	private HashMap<Integer, ArrayList> bundlesByLevel;
	/**
	 * Distinct levels in the order first seen. The array is sized to bundles.length until
	 * loadStartLevels trims it to lastLevelIndex+1 slots.
	 */
	private int[] levels;
	private int lastLevelIndex;
	private final Bundle[] bundles;
	public ErrorPrinter reporter;

	public StartLevelConfig(final Bundle[] bundles, ErrorPrinter errorReporter) {
		this.bundles = bundles;
		levels = new int[bundles.length];
		lastLevelIndex = -1;
		reporter = errorReporter;
	}

	public boolean loadStartLevels(String systemStartLevelFile) {
		if (systemStartLevelFile == null)
			return false;
		Properties properties = new Properties();
		try (FileInputStream in = new FileInputStream(systemStartLevelFile)) {
			properties.load(in);
		} catch (IOException e) {
			reporter.report(new ErrorMessages().cannotLoad(systemStartLevelFile));
			return false;
		}
		Enumeration enumeration = properties.propertyNames();
		int prefixLength = STARTLEVEL_PREFIX.length();
		bundlesByLevel = new HashMap<Integer, ArrayList>();
		while (enumeration.hasMoreElements()) {
			final String key = (String) enumeration.nextElement();
			if (!key.startsWith(STARTLEVEL_PREFIX)) {
				reporter.report(new ErrorMessages().unknownKey(key, systemStartLevelFile));
				continue;
			}
			try {
				// The prefix followed by 01 and the prefix followed by 1 both parse to level 1 and
				// share one list. Non-numeric suffixes are dropped silently, whereas unknown
				// prefixes are reported.
				int level = Integer.parseInt(key.substring(prefixLength));
				if (level <= 0)
					continue;
				addBundlesAtLevel(level, properties.getProperty(key));
			} catch (NumberFormatException e) {
				continue;
			}
		}
		// The source argument is evaluated before the assignment, so the old array is copied into
		// the new one of length lastLevelIndex+1. With levels 3 and 1 recorded, levels becomes {3,
		// 1}.
		System.arraycopy(levels, 0, levels = new int[lastLevelIndex + 1], 0, lastLevelIndex + 1);
		return true;
	}

	/**
	 * A level and its list are recorded only if at least one of its bundles was found.
	 */
	private void addBundlesAtLevel(int level, String bundleLocation) {
		// Empty entries, such as the middle of "a.jar,,b.jar", are skipped. Unknown locations are
		// reported and skipped.
		final String[] bundleNames = bundleLocation.trim().split(",");
		ArrayList levelList = bundlesByLevel.get(new Integer(level));
		boolean newLevel = (levelList == null), atLeastOne = false;
		if (newLevel)
			levelList = new ArrayList();
		for (int i = 0, limit = bundleNames.length; i < limit; i++) {
			final String bundleName = bundleNames[i].trim();
			if (bundleName.length() <= 0)
				continue;
			final Bundle bundle = findBundle(bundleName);
			if (bundle == null) {
				reporter.report(new ErrorMessages().bundleNotFound(bundleName, level));
				continue;
			}
			bundle.startLevel = level;
			levelList.add(bundle);
			atLeastOne = true;
		}
		if (newLevel && atLeastOne)
			levels[++lastLevelIndex] = level;
		if (atLeastOne) {
			bundlesByLevel.put(new Integer(level), levelList);
		}
	}

	/**
	 * Matches the location exactly, scanning from the last bundle, so when locations repeat the
	 * last matching bundle wins.
	 */
	private Bundle findBundle(String name) {
		for (int i = bundles.length; --i >= 0;) {
			final Bundle candidate = bundles[i];
			if (candidate.location.equals(name)) {
				return candidate;
			}
		}
		return null;
	}

	/**
	 * Example: bundles A, B, C with B at level 1 and C at level 3 give [B] with startIndex 1, then
	 * [B, C]. A is unlisted and is inserted at 1, giving [B, A, C]. All unlisted bundles go in at
	 * the same index, so they end up in reverse array order; with no level 1 they lead the result.
	 */
	public Bundle[] orderBundles() {
		// Sort levels
		ArraySorter.sort(levels);
		// Order bundles
		int limit = levels.length;
		ArrayList orderedBundles = new ArrayList();
		int startIndex = 0;
		for (int i = -1; ++i < limit;) {
			final int level = levels[i];
			// Zero entries remain when loadStartLevels returned before trimming, for a null or
			// unreadable file. In that case every bundle is unlisted and gets level 1.
			if (level == 0) {
				continue;
			}
			// A level is recorded only with its list, which holds at least one bundle.
			orderedBundles.addAll((ArrayList) bundlesByLevel.get(new Integer(level)));
			if (level == 1) {
				startIndex = orderedBundles.size();
			}
		}
		// Bundles with a null level get 1
		for (int i = -1, bLimit = bundles.length; ++i < bLimit;) {
			final Bundle bundle = bundles[i];
			if (!orderedBundles.contains(bundle)) {
				orderedBundles.add(startIndex, bundle);
				bundle.startLevel = 1;
			}
		}
		Bundle[] orderedArray = new Bundle[orderedBundles.size()];
		orderedBundles.toArray(orderedArray);
		return orderedArray;
	}

	public static final String STARTLEVEL_PREFIX = "org.osgi.framework.startLevel.";

}
