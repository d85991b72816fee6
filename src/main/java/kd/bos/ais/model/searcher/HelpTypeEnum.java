/*
 * Kinds of help content, each paired with its text code, such as "Course".
 */
package kd.bos.ais.model.searcher;

public enum HelpTypeEnum {
	COURSE("Course"), QUESTION("Question"), ARTICLE("Article");

	private String number;

	HelpTypeEnum(String number) {
		this.number = number;
	}

	public String getNumber() {
		return number;
	}
}
