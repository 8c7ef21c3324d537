package com.melsalio;

import java.util.ArrayList;
import java.util.List;

public interface IConstants {
	/**
	 * Absolute paths of the local files picked for the PC transfer (FileAddActivity fills it,
	 * FileTransferActivity lists and clears it).
	 */
	List<String> REQUEST_DATA = new ArrayList<String>();
}
