package evdedex.anon.evdedex.romtransfer;

import com.mojang.logging.LogUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import org.slf4j.Logger;

/**
 * Where imports go: one folder shared by every instance, plus the old per-instance
 * folder and its migration into the shared one.
 */
public final class RomImports {
	private static final Logger LOGGER = LogUtils.getLogger();

	private RomImports() {}

	/** {@code ~/Documents/ROM Machine/rom_imports}. */
	public static Path shared() {
		String home = System.getProperty("user.home");
		// With no user.home property the path is built under the working directory.
		Path base = home == null ? Path.of(".") : Path.of(home);
		Path documents = base.resolve("Documents");
		if (!Files.isDirectory(documents)) {
			// Without a Documents folder, fall back to the home directory.
			documents = base;
		}
		return documents.resolve("ROM Machine").resolve("rom_imports");
	}

	/** {@link #shared()}, created. */
	public static Path sharedCreating() throws IOException {
		Path folder = shared();
		// Succeeds when the folder already exists.
		Files.createDirectories(folder);
		return folder;
	}

	/** The old per-instance import folder. */
	public static Path legacy(Path gameDirectory) {
		return gameDirectory.resolve("config").resolve("evdedex").resolve("rom_imports");
	}

	/**
	 * All importable files from both folders, deduplicated by filename and sorted by
	 * name. The shared folder wins a collision.
	 */
	public static List<File> list(Path gameDirectory) {
		Map<String, File> byName = new LinkedHashMap<>();
		// The shared folder is collected first and putIfAbsent keeps the first entry, so the
		// shared copy wins.
		collect(shared(), byName);
		collect(legacy(gameDirectory), byName);
		List<File> out = new ArrayList<>(byName.values());
		// A case-sensitive sort puts "Z.sav" before "a.sav".
		out.sort(Comparator.comparing(File::getName));
		return out;
	}

	private static void collect(Path folder, Map<String, File> into) {
		if (folder == null || !Files.isDirectory(folder)) {
			return;
		}
		try (Stream<Path> stream = Files.list(folder)) {
			stream.filter(Files::isRegularFile)
					.filter(path -> importable(path.getFileName().toString().toLowerCase(Locale.ROOT)))
					.forEach(path -> into.putIfAbsent(path.getFileName().toString(), path.toFile()));
		} catch (IOException e) {
			// Files added before the failure stay in the map.
			LOGGER.warn("[transfershit] could not list {}", folder, e);
		}
	}

	/**
	 * Excludes backups, staging files, cartridge images, archives and RGSS archives.
	 */
	private static boolean importable(String lowercaseName) {
		return !lowercaseName.endsWith(".bak")
				&& !lowercaseName.contains(".pretransfer.")
				&& !lowercaseName.endsWith(".staged")
				&& !lowercaseName.endsWith(".writing")
				&& !lowercaseName.endsWith(".gb")
				&& !lowercaseName.endsWith(".gbc")
				&& !lowercaseName.endsWith(".gba")
				&& !lowercaseName.endsWith(".nds")
				&& !lowercaseName.endsWith(".3ds")
				&& !lowercaseName.endsWith(".cia")
				&& !lowercaseName.endsWith(".zip")
				&& !lowercaseName.endsWith(".7z")
				&& !lowercaseName.endsWith(".rar")
				&& !lowercaseName.endsWith(".rgssad")
				&& !lowercaseName.endsWith(".rgss2a")
				&& !lowercaseName.endsWith(".rgss3a");
	}

	/** The number of files in the old folder, or 0 when it is missing or unreadable. */
	public static int legacyCount(Path gameDirectory) {
		Path folder = legacy(gameDirectory);
		if (!Files.isDirectory(folder)) {
			return 0;
		}
		try (Stream<Path> stream = Files.list(folder)) {
			// Counts every regular file, including ones importable() would hide.
			return (int) stream.filter(Files::isRegularFile).count();
		} catch (IOException ignored) {
			return 0;
		}
	}

	/**
	 * Moves the old instance's files into the shared folder.
	 *
	 * <p>A file whose name already exists there with different content is kept under
	 * a name marking its instance of origin; an identical one is left behind. Returns
	 * a one-line summary rather than throwing.
	 */
	public static String migrateLegacy(Path gameDirectory) {
		Path from = legacy(gameDirectory);
		if (!Files.isDirectory(from)) {
			return "This instance has no old ROM folder.";
		}
		String instance = instanceNameOf(gameDirectory);
		int moved = 0;
		int renamed = 0;
		int identical = 0;
		int failed = 0;
		try {
			Path to = sharedCreating();
			List<Path> files;
			try (Stream<Path> stream = Files.list(from)) {
				// The listing is collected and its stream closed before any move, so it is not
				// read while files leave the folder.
				files = stream.filter(Files::isRegularFile).sorted().toList();
			}
			for (Path file : files) {
				String name = file.getFileName().toString();
				Path target = to.resolve(name);
				try {
					if (Files.exists(target)) {
						if (sameContent(file, target)) {
							// An exact duplicate stays in the old folder.
							identical++;
							continue;
						}
						target = to.resolve(disambiguate(name, instance));
						if (Files.exists(target)) {
							if (sameContent(file, target)) {
								// An exact duplicate stays in the old folder.
								identical++;
							} else {
								failed++;
								LOGGER.error("[transfershit] could not move {}: {} already exists", file, target);
							}
							continue;
						}
						// Counted when the new name is chosen, before the move succeeds.
						renamed++;
					}
					Files.move(file, target, StandardCopyOption.ATOMIC_MOVE);
					moved++;
				} catch (Exception atomicFailed) {
					try {
						// An atomic move can fail, e.g. across volumes; retry with a plain move.
						Files.move(file, target);
						moved++;
					} catch (Exception e) {
						failed++;
						LOGGER.error("[transfershit] could not move {} to the shared folder", file, e);
					}
				}
			}
		} catch (IOException e) {
			LOGGER.error("[transfershit] migration to the shared ROM folder failed", e);
			// Partial counts are discarded; files already moved stay moved.
			return "Could not move the files: " + e.getMessage();
		}
		// This gives, for example, "Moved 1 file to the shared folder; 2 left behind as exact
		// duplicates."
		StringBuilder out = new StringBuilder("Moved " + moved + " file" + (moved == 1 ? "" : "s")
				+ " to the shared folder");
		if (renamed > 0) {
			out.append("; ").append(renamed).append(" renamed to avoid overwriting a different file of the same name");
		}
		if (identical > 0) {
			out.append("; ").append(identical).append(" left behind as exact duplicates");
		}
		if (failed > 0) {
			out.append("; ").append(failed).append(" FAILED - see the game log");
		}
		return out.append('.').toString();
	}

	/** {@code name.gba} becomes {@code name (from <instance>).gba}. */
	private static String disambiguate(String name, String instance) {
		int dot = name.lastIndexOf('.');
		// "a.gba" gives "a (from x).gba" and ".hidden" gives ".hidden (from x)". "a.tar.gz" keeps
		// only ".gz" after the marker.
		String stem = dot <= 0 ? name : name.substring(0, dot);
		String extension = dot <= 0 ? "" : name.substring(dot);
		return stem + " (from " + instance + ")" + extension;
	}

	/** Compares sizes first, then the full contents; unreadable files are not the same. */
	private static boolean sameContent(Path a, Path b) {
		try {
			// Files of different sizes are rejected without reading their contents.
			if (Files.size(a) != Files.size(b)) {
				return false;
			}
			return Arrays.equals(Files.readAllBytes(a), Files.readAllBytes(b));
		} catch (IOException unreadable) {
			return false;
		}
	}

	/** The instance's folder name, for telling two same-named files apart after a merge. */
	private static String instanceNameOf(Path gameDirectory) {
		Path parent = gameDirectory.toAbsolutePath().getParent();
		// The parent's name is used, so "/p/q/game" gives "q". A root-level path falls back to its
		// own name, or to "old folder" when it has none.
		Path name = parent == null ? gameDirectory.getFileName() : parent.getFileName();
		return name == null ? "old folder" : name.toString();
	}
}
