package ch.cydarel.iee.cmpg.pgdspider.model.question;

/**
 * An option of a select question: a label shown to the user and the value stored as answer.
 */
public class SelectItem {

	private final String label;
	private final String value;

	public SelectItem(String label, String value) {
		this.label = label;
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return label;
	}
}
