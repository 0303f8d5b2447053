package com.valrirex.valrirex.dbbean;

import com.j256.ormlite.table.DatabaseTable;

/**
 * A friend or room member. Saved into DBUser's table; the fields below are not stored.
 * is_alive 1 means online; checked is selection state on screen only.
 */
@DatabaseTable(tableName = "users")
public class Friend extends DBUser {
	private String remark;
	private int age;
	private int sex;
	private int is_alive;
	private boolean checked;

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public int getIs_alive() {
		return is_alive;
	}

	public void setIs_alive(int is_alive) {
		this.is_alive = is_alive;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
