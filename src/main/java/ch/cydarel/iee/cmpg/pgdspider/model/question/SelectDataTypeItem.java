package ch.cydarel.iee.cmpg.pgdspider.model.question;

import ch.cydarel.iee.cmpg.pgdspider.pgd.DataTypeEnum;

/**
 * An option of a data type question: a label and the data type.
 */
public class SelectDataTypeItem {

	private final String label;
	private final DataTypeEnum value;

	public SelectDataTypeItem(String label, DataTypeEnum value) {
		this.label = label;
		this.value = value;
	}

	public DataTypeEnum getValue() {
		return value;
	}

	@Override
	public String toString() {
		return label;
	}
}
