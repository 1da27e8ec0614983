/*
 * Declares an empty view contract, so implementing it requires no methods.
 */
package com.lorvorio.xmini.view;

public interface IPartyMenuView {
}
