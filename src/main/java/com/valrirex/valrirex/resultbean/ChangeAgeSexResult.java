/*
 * Server answer carrying only the status and message.
 */
package com.valrirex.valrirex.resultbean;

public class ChangeAgeSexResult extends BaseResult {
}
