/*
 * Marker view contract typed by its presenter, with no members.
 */
package com.ralreza.prototype

interface BaseView<in T> {
}
