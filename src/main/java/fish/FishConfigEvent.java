/*
 * Event that carries a FishConfig, a Type naming the requested action (adding or deleting a
 * configuration, progress display, message dialogs, memory refresh), and an optional text, which
 * the constructor leaves null until setText is called.
 */
package fish;

import java.util.EventObject;

public class FishConfigEvent extends EventObject {
	public enum Type {
		ADD_FISHCONFIG, DELETE_FISHCONFIG, START_INFINITE_PROGRESS, STOP_INFINITE_PROGRESS, UPDATE_INFINITE_PROGRESS_MESSAGE, SHOW_ERROR_MESSAGE_DIALOG, SHOW_INFORMATION_MESSAGE_DIALOG, SHOW_WARNING_MESSAGE_DIALOG, REFRESH_MEMORY_DISPLAY;
	}

	private FishConfig fishConfig;
	private Type type;
	private String text;

	public FishConfigEvent(Object source, FishConfig fishConfig, Type type) {
		super(source);
		this.fishConfig = fishConfig;
		this.type = type;
	}

	public FishConfig getFishConfig() {
		return fishConfig;
	}

	public Type getType() {
		return type;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

}
