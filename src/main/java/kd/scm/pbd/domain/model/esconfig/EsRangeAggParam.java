package kd.scm.pbd.domain.model.esconfig;

/**
 * One range of a range aggregation on a search index field: the key it is reported under and its bounds.
 */
public class EsRangeAggParam {
	private String key;
	/**
	 * from and to are 0 until set.
	 */
	private double from;
	private double to;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public double getFrom() {
		return from;
	}

	public void setFrom(double from) {
		this.from = from;
	}

	public double getTo() {
		return to;
	}

	public void setTo(double to) {
		this.to = to;
	}
}
