/*
 * Holds five string properties of an ipt record, each read and written only through its own getter
 * and setter, with no checks or conversion; every field starts as null.
 */
package com.pelnetro.test;

/**
 * 类名:Ipt<br>
 * 功能描述:ipt实体
 */
public class Ipt{
	
	private String iptUnid;

	private String iptName;

	private String iptUnit;

	private String iptYear;

    /**
     * The creation time is kept as plain text, so its format depends entirely on the caller that
     * sets it.
     */
    private String iptCreatetime;

    public String getIptUnid() {
		return this.iptUnid;
	}

	public void setIptUnid(String iptUnid) {
		this.iptUnid = iptUnid;
	}

	public String getIptName() {
		return this.iptName;
	}

	public void setIptName(String iptName) {
		this.iptName = iptName;
	}

	public String getIptUnit() {
		return this.iptUnit;
	}

	public void setIptUnit(String iptUnit) {
		this.iptUnit = iptUnit;
	}

	public String getIptYear() {
		return this.iptYear;
	}

	public void setIptYear(String iptYear) {
		this.iptYear = iptYear;
	}

    public String getIptCreatetime() {
        return this.iptCreatetime;
    }

    public void setIptCreatetime(String iptCreatetime) {
        this.iptCreatetime = iptCreatetime;
    }

}
