/*
 * Keeps a global registry of listeners, each tied to a path that must start with '/', and
 * dispatches path events to them. A registration is either exact, matching only an identical path,
 * or recursive, matching any path that starts with the registered string. The methods are static
 * synchronized, so registration, removal and dispatch are serialized on the class lock, and
 * listener callbacks run while that lock is held. isListenerRegistered reports whether any
 * registration would receive an event for a path.
 */
package com.ibm.ws.xsa.config.notification;

import java.util.ArrayList;
import java.util.logging.Logger;

public class Factory {
  static Logger log = Logger.getLogger(Factory.class.getName());

  /**
   * Registration order is dispatch order; duplicates are allowed, so registering the same listener
   * and path twice delivers each event twice.
   */
  static public ArrayList<ListenerElement> listeners = new ArrayList<ListenerElement>();

  /**
   * One registration: the listener, its path and whether matching is by prefix.
   */
  static class ListenerElement {
    public String path;
    public Listener listener;
    public boolean recursive;
  }

  /**
   * Add a recursive key listener for the specified path and all its subtrees.
   * 
   * @param path
   *        the path specification for the listener
   * @param listener
   *        the listener
   */
  public static synchronized void addKeyListener(String path, Listener listener) {
    addKeyListener(path, listener, true);
  }

  /**
   * Add a key listener for the specified path
   * 
   * @param path
   *        the path specification to listen to
   * @param listener
   *        the listener to notify
   * @param recursive add a recursive listener for all subtrees
   */
  public static synchronized void addKeyListener(String path, Listener listener,
          boolean recursive) {
    ListenerElement el = new ListenerElement();
    // Rejects empty paths and paths not starting with '/'; a null path throws NullPointerException
    // instead.
    if (path.length() < 1 || !path.startsWith("/")) {
      throw new IllegalStateException("invalid path arugment " + path);
    }
    el.path = path;
    el.listener = listener;
    el.recursive = recursive;
    listeners.add(el);
    log.info("Added notification listener for path " + path + " for listener " + listener);
  }

  /**
   * Remove a key listener for the specified path
   * 
   * @param path
   *        the path specification to stop listening to
   * @param listener
   *        the listener to remove
   */
  public static synchronized void removeKeyListener(String path, Listener listener) {
    // Removes only the first element with the same listener instance (identity, not equals) and an
    // equal path; the break ends iteration right after removal, so the loop's iterator is not
    // advanced again.
    for (ListenerElement el : listeners) {
      if (el.listener == listener) {
        if (el.path.equals(path)) {
          listeners.remove(el);
          break;
        }
      }
    }

    // Logged even when nothing matched.
    log.info("Removed notication listener for path " + path + " for listener " + listener);
  }

  /**
   * Process an updated value for a path
   * 
   * @param path
   *        the path to nofity listeners about
   */
  protected static synchronized void valueUpdated(String path) {
    log.fine("valueUpdated: " + path);
    for (ListenerElement el : listeners) {
      if (el.recursive) {
        // Prefix matching is plain string comparison: a listener on /a also receives /ab, not only
        // /a/... paths.
        if (path.startsWith(el.path)) {
          el.listener.valueUpdated(path);
        }
      }
      // Each element is exactly one of the two cases, so each registration is notified at most
      // once per event.
      if (!el.recursive) {
        if (path.equals(el.path)) {
          el.listener.valueUpdated(path);
        }
      }
    }
  }

  /**
   * Process an added value for a path
   * 
   * @param path
   *        the path to nofity listeners about
   */
  protected static synchronized void keyAdded(String path) {
    // Same matching as valueUpdated, calling keyAdded instead.
    log.fine("keyAdded: " + path);
    for (ListenerElement el : listeners) {
      if (el.recursive) {
        if (path.startsWith(el.path)) {
          el.listener.keyAdded(path);
        }
      }
      if (!el.recursive) {
        if (path.equals(el.path)) {
          el.listener.keyAdded(path);
        }
      }
    }
  }

  /**
   * Process a removed value for a path
   * 
   * @param path
   *        the path to nofity listeners about
   */
  protected static synchronized void keyDeleted(String path) {
    // Same matching as valueUpdated, calling keyDeleted instead.
    log.fine("keyDeleted: " + path);
    for (ListenerElement el : listeners) {
      if (el.recursive) {
        if (path.startsWith(el.path)) {
          el.listener.keyDeleted(path);
        }
      }
      if (!el.recursive) {
        if (path.equals(el.path)) {
          el.listener.keyDeleted(path);
        }
      }
    }
  }

  /**
   * Process a check for registered listeners
   * 
   * @param path
   *        the path to check for a listener
   * @return true if a listener matches the path, false otherwise
   */
  protected static synchronized boolean isListenerRegistered(String path) {
    // Returns at the first match, using the same prefix and exact rules as dispatch; an empty
    // registry gives false.
    for (ListenerElement el : listeners) {

      if (el.recursive) {
        if (path.startsWith(el.path)) {
          log.fine("listener matched=" + el.listener);
          return true;
        }
      }

      if (!el.recursive) {
        if (path.equals(el.path)) {
          log.fine("listener matched=" + el.listener);
          return true;
        }
      }
    }
    return false;
  }
}
