/*
 * Single-method callback through which an asynchronous operation hands back its result.
 */
package com.weltaria.common.utils;

public interface ResultCallback<T> {
  void onResult(T result);
}
