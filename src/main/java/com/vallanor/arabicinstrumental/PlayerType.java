/*
 * Declares a package-private enum of player kinds, with STREAM as its only constant.
 */
package com.vallanor.arabicinstrumental;

enum PlayerType {
	STREAM
}
