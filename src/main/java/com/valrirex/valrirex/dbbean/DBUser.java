/*
 * Maps one row of the "users" table through ORMLite annotations, keyed by the user id the server
 * assigns. Each field is a column, read and written through plain getters and setters. Subclasses
 * that add fields without DatabaseField share the table and store only these columns.
 */
package com.valrirex.valrirex.dbbean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A user as stored locally, keyed by the server's user id. Friend and
 * getUserInfoResult.getUserInfoData are saved into this same table, so every stored column is
 * declared here.
 */
@DatabaseTable(tableName = "users")
public class DBUser {
	/**
	 * With id = true the value is supplied by the code, not generated by the database, so two
	 * objects with the same id address the same row.
	 */
	@DatabaseField(id = true)
	private int id;
	/**
	 * IM client id; incoming messages find their sender by it.
	 */
	@DatabaseField
	private String clientid;
	@DatabaseField
	private String name;
	@DatabaseField
	private String pic;
	@DatabaseField
	private String describe;
	@DatabaseField
	private String seat_level;
	@DatabaseField
	private String seat_num;
	@DatabaseField
	private String carriage;
	/**
	 * Stored as int columns, unlike the string seat fields above.
	 */
	@DatabaseField
	private int show_seat_level;
	@DatabaseField
	private int show_seat_num;
	/**
	 * 免打扰 "1" on, "0" off.
	 */
	@DatabaseField
	private String disturb;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getClientid() {
		return clientid;
	}

	public void setClientid(String clientid) {
		this.clientid = clientid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public String getDescribe() {
		return describe;
	}

	public void setDescribe(String describe) {
		this.describe = describe;
	}

	public String getSeat_level() {
		return seat_level;
	}

	public void setSeat_level(String seat_level) {
		this.seat_level = seat_level;
	}

	public String getSeat_num() {
		return seat_num;
	}

	public void setSeat_num(String seat_num) {
		this.seat_num = seat_num;
	}

	public String getCarriage() {
		return carriage;
	}

	public void setCarriage(String carriage) {
		this.carriage = carriage;
	}

	public int getShow_seat_level() {
		return show_seat_level;
	}

	public void setShow_seat_level(int show_seat_level) {
		this.show_seat_level = show_seat_level;
	}

	public int getShow_seat_num() {
		return show_seat_num;
	}

	public void setShow_seat_num(int show_seat_num) {
		this.show_seat_num = show_seat_num;
	}

	public String getDisturb() {
		return disturb;
	}

	public void setDisturb(String disturb) {
		this.disturb = disturb;
	}
}
