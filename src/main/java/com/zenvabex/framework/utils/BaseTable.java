/*
 * Gives, per column index, its name, old name, and update and keep-data flags.
 */
package com.zenvabex.framework.utils;

public interface BaseTable {

	String getColumn(int index);

	boolean needUpdate(int index);

	String getOldColumn(int index);

	boolean keepOldData(int index);
}
