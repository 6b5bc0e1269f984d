/*
 * Loads a set of animation players from a binary stream or a resource and binds their keyframe
 * tracks to a scene group through one shared AnimationController. Format 0 gives each player its
 * own keyframes. Format 1 loads one named keyframe set for all players and gives each player a
 * start and end time from a table of int pairs kept in the first sequence's user data. The
 * constructors run load, apply binds the tracks afterwards, and resolve finds a player by id.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.m3g.AnimationController;
import javax.microedition.m3g.KeyframeSequence;

public final class AnimationSet implements Resolver {

	/**
	 * AnimationPlayer entries in stream order; the Vector is sized before reading, so slots left
	 * unfilled after a read error stay null.
	 */
	public Vector players;

	/**
	 * Set only in format 1; apply uses whether it is null to choose between per-player and shared
	 * tracks.
	 */
	public Vector sharedKeyframes;

	/**
	 * Length of the shared keyframes, or 0 outside format 1; players without a time table get it
	 * as their whole range.
	 */
	public int sharedDuration;

	public Vector sharedTracks;

	public AnimationController controller;

	public AnimationSet(DataInputStream in) {
		players = new Vector();
		sharedDuration = 0;
		controller = new AnimationController();
		// A read error is printed, and the set keeps whatever was loaded before it.
		try {
			load(in);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public AnimationSet(String fileName) {
		players = new Vector();
		sharedDuration = 0;
		controller = new AnimationController();

		InputStream stream = this.getClass().getResourceAsStream(fileName);

		// A missing resource leaves an empty set and reports nothing.
		if (stream != null) {
			// 使用DataInputStream包装输入流
			DataInputStream in = new DataInputStream(stream);

			try {
				load(in);
				in.close();
				stream.close();
			} catch (IOException e) {
				e.printStackTrace(); // 打印异常信息
			}
		}

	}

	/**
	 * Scans from the last track backwards, so the later player wins when two share an id;
	 * returns null if none match.
	 */
	public final ActionSink resolve(int id) {
		for (int i = players.size() - 1; i >= 0; i--) {
			AnimationPlayer player = (AnimationPlayer) players.elementAt(i);
			if (player.id == id)
				return player;
		}
		return null;
	}

	private void load(DataInputStream in) throws IOException {
		// The first two ints are read and ignored so that the format byte lines up.
		in.readInt();
		in.readInt();

		byte format = in.readByte();
		if (format == 1) {
			// 读取动画名称
			String name = in.readUTF();

			sharedKeyframes = new Vector();
			sharedDuration = AnimationPlayer.loadKeyframes(sharedKeyframes, name);
			sharedTracks = new Vector();
		}

		int count = in.readInt();
		players.setSize(count);

		if (format == 0) {
			for (int i = 0; i < count; i++) {
				AnimationPlayer player = new AnimationPlayer();
				player.load(in);
				players.setElementAt(player, i);
			}
			return;
		}

		byte[] nameData = null;
		// With no table, numEntries stays 1, so only players whose sourceId is below 1 get the
		// full range 0 to sharedDuration; this loop does not set times for the others.
		int numEntries = 1;
		// 从层级名称数组的第一个 KeyframeSequence 中获取名称数据
		if (sharedKeyframes.size() > 0) {
			KeyframeSequence keyframeSequence = (KeyframeSequence) sharedKeyframes
					.elementAt(0);
			Hashtable userData = (Hashtable) keyframeSequence.getUserObject();
			if (userData != null)
				nameData = (byte[]) userData.get(ModelResource.nameKey);
		}
		// 每项为两个32位整数，共8个字节
		if (nameData != null)
			numEntries = nameData.length / 8;
		// 遍历计数
		for (int i = 0; i < count; i++) {
			// Passing this lets the player read sharedDuration through animationSet.
			AnimationPlayer player = new AnimationPlayer(this);
			player.load(in);
			if (player.sourceId < numEntries)
				if (nameData == null) {
					player.startTime = 0;
					player.endTime = player.animationSet.sharedDuration;
					player.duration = player.animationSet.sharedDuration;
				} else {
					// Example: sourceId 3 gives offset 24, reading ints at bytes 24 and 28;
					// duration is their difference.
					int offset = player.sourceId << 3;
					player.startTime = Renderer3D.readIntLE(nameData, offset);
					player.endTime = Renderer3D.readIntLE(nameData,
							offset + 4);
					player.duration = player.endTime - player.startTime;
				}
			players.setElementAt(player, i);
		}
	}

	/**
	 * model must be a SceneGroup. In format 1 the shared keyframes are bound once, and only if there
	 * is at least one track.
	 */
	public final void apply(Widget2 model) {
		SceneGroup group = (SceneGroup) model;
		int count = players.size();
		if (sharedKeyframes == null) {
			for (int i = 0; i < count; i++) {

				AnimationPlayer player = (AnimationPlayer) players.elementAt(i);
				AnimationPlayer.createTracks(player.tracks, player.keyframes,
						group, controller);
			}
		} else {
			if (count > 0) {
				players.elementAt(0);
				AnimationPlayer.createTracks(sharedTracks, sharedKeyframes, group,
						controller);
			}
		}
	}

	public final String toString() {
		// Trims the package prefix from Object.toString; for example, unnamed.AnimationSet@1f
		// becomes AnimationSet@1f.
		String className = super.toString();
		className = className.substring(className.lastIndexOf('.') + 1,
				className.length());
		return className;
	}

}
