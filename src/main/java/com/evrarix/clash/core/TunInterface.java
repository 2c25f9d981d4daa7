package com.evrarix.clash.core;

import androidx.annotation.Keep;

import java.net.MalformedURLException;
import java.net.UnknownHostException;

/**
 * Callbacks for the tun device.
 */
@Keep
public interface TunInterface {

  /**
   * Protect the socket from vpn loop.
   *
   * @param fd        fd to protect
   */
  boolean protect(int fd);

  /**
   * Resolve the uid of a connection.
   *
   * @param protocol  connection protocol
   * @param source    source address
   * @param target    target address
   * @return          uid
   * @throws MalformedURLException on parse of source/target
   * @throws UnknownHostException on parse of source/target
   */
  int resolveUid(int protocol, String source, String target) throws MalformedURLException, UnknownHostException;

  /**
   * Resolve the package name according to uid.
   *
   * @param uid       to resolve
   * @return          package name
   */
  String resolvePackage(int uid);
}
