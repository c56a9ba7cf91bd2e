/*
 * Binds the player layout's fourteen child views to typed final fields, so callers reach them
 * without their own lookups. inflate adds the layout's views directly into the given parent and
 * then binds that parent as the root, while bind works on any view that already holds them. Either
 * every field is set, or construction fails with the resource name of the first view that is
 * absent.
 */
package com.midefen.apps.xvfmusic.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.midefen.apps.xvfmusic.R;

public final class PlayerBinding implements ViewBinding {
  /**
   * The view passed to bind and returned by getRoot; after inflate it is the caller's parent, not
   * a view created by this binding.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final TextView chronometer;

  @NonNull
  public final TextView counter;

  @NonNull
  public final TextView duration;

  @NonNull
  public final TextView folder;

  @NonNull
  public final RelativeLayout folderbig;

  @NonNull
  public final ImageView fondo;

  @NonNull
  public final ImageButton m30;

  @NonNull
  public final LinearLayout main;

  @NonNull
  public final ImageButton next;

  @NonNull
  public final ImageButton p30;

  @NonNull
  public final ImageButton playpause;

  @NonNull
  public final ImageButton prev;

  @NonNull
  public final TextView songname;

  @NonNull
  public final SeekBar timebar;

  private PlayerBinding(@NonNull View rootView, @NonNull TextView chronometer,
      @NonNull TextView counter, @NonNull TextView duration, @NonNull TextView folder,
      @NonNull RelativeLayout folderbig, @NonNull ImageView fondo, @NonNull ImageButton m30,
      @NonNull LinearLayout main, @NonNull ImageButton next, @NonNull ImageButton p30,
      @NonNull ImageButton playpause, @NonNull ImageButton prev, @NonNull TextView songname,
      @NonNull SeekBar timebar) {
    this.rootView = rootView;
    this.chronometer = chronometer;
    this.counter = counter;
    this.duration = duration;
    this.folder = folder;
    this.folderbig = folderbig;
    this.fondo = fondo;
    this.m30 = m30;
    this.main = main;
    this.next = next;
    this.p30 = p30;
    this.playpause = playpause;
    this.prev = prev;
    this.songname = songname;
    this.timebar = timebar;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * Inflating with a non-null parent and no attach flag attaches the inflated views to parent, so
   * there is no separate layout root to return; parent itself becomes the root that bind searches.
   */
  @NonNull
  public static PlayerBinding inflate(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
    // The @NonNull annotation is not checked at runtime, so a null parent is rejected here before
    // any inflation happens.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    inflater.inflate(R.layout.player, parent);
    return bind(parent);
  }

  /**
   * Each lookup goes through ViewBindings.findChildViewById, which searches below rootView and
   * skips rootView itself, so every view must be a descendant of it.
   */
  @NonNull
  public static PlayerBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // id is reassigned before every lookup so that, when a lookup returns null and the break
    // leaves this labelled block, it still holds the missing id; e.g. if songname is absent, the
    // checks through prev have passed and id equals R.id.songname.
    missingId: {
      id = R.id.chronometer;
      TextView chronometer = ViewBindings.findChildViewById(rootView, id);
      if (chronometer == null) {
        break missingId;
      }

      id = R.id.counter;
      TextView counter = ViewBindings.findChildViewById(rootView, id);
      if (counter == null) {
        break missingId;
      }

      id = R.id.duration;
      TextView duration = ViewBindings.findChildViewById(rootView, id);
      if (duration == null) {
        break missingId;
      }

      id = R.id.folder;
      TextView folder = ViewBindings.findChildViewById(rootView, id);
      if (folder == null) {
        break missingId;
      }

      id = R.id.folderbig;
      RelativeLayout folderbig = ViewBindings.findChildViewById(rootView, id);
      if (folderbig == null) {
        break missingId;
      }

      id = R.id.fondo;
      ImageView fondo = ViewBindings.findChildViewById(rootView, id);
      if (fondo == null) {
        break missingId;
      }

      id = R.id.m30;
      ImageButton m30 = ViewBindings.findChildViewById(rootView, id);
      if (m30 == null) {
        break missingId;
      }

      id = R.id.main;
      LinearLayout main = ViewBindings.findChildViewById(rootView, id);
      if (main == null) {
        break missingId;
      }

      id = R.id.next;
      ImageButton next = ViewBindings.findChildViewById(rootView, id);
      if (next == null) {
        break missingId;
      }

      id = R.id.p30;
      ImageButton p30 = ViewBindings.findChildViewById(rootView, id);
      if (p30 == null) {
        break missingId;
      }

      id = R.id.playpause;
      ImageButton playpause = ViewBindings.findChildViewById(rootView, id);
      if (playpause == null) {
        break missingId;
      }

      id = R.id.prev;
      ImageButton prev = ViewBindings.findChildViewById(rootView, id);
      if (prev == null) {
        break missingId;
      }

      id = R.id.songname;
      TextView songname = ViewBindings.findChildViewById(rootView, id);
      if (songname == null) {
        break missingId;
      }

      id = R.id.timebar;
      SeekBar timebar = ViewBindings.findChildViewById(rootView, id);
      if (timebar == null) {
        break missingId;
      }

      // Reached only when all fourteen lookups succeed.
      return new PlayerBinding(rootView, chronometer, counter, duration, folder, folderbig, fondo,
          m30, main, next, p30, playpause, prev, songname, timebar);
    }
    // Turns the missing numeric id into its resource name, of the form package:id/name, so the
    // exception names the view rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
