/*
 * A PIN keypad for a TV remote: the constructor inflates the keypad layout, fetches the views it
 * needs into a binding and attaches click listeners to the keys. Remote keys are handled in
 * onKeyDown. Up and down move between keypad rows, stored in currentGroup, and each move relabels
 * the three D-pad hints. Left, centre and right add that row's characters to the pin field, or act
 * on it, and the number keys add digits directly. After every key the pin is copied into the
 * PinView. Once four characters are reached, the pin is cut to four and a task is posted to run
 * 300 ms later.
 */
package in.miriren.tvusage.pin;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.transition.TransitionManager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import cc.n_2;

import com.chaos.view.PinView;
import com.google.android.material.button.MaterialButton;

import databinding.ViewPinInputBinding;

import dc.q_2;

import deletekey.DeleteClickListener;

import in.miriren.tvusage.R;

import java.util.Iterator;

import keypad.ClickListener2;

import m7.i0_2;

import maskkey.MaskToggleClickListener;

import org.joda.time.DateTime;

import tasks.IndexedRunnable;

import utils.IpAddressUtils;

import w1.p;

/**
 * The mutable state is pin, currentGroup and eventReceivedTime. Each is changed in place by
 * onKeyDown and by the public setters, so callers and key handling share the same values.
 */
public final class PinInputView extends ConstraintLayout {

   public static final int DEFAULT_GROUP_ID = 0;

   /**
    * Time in epoch milliseconds of the last key event that got past the 300 ms up/down filter in
    * onKeyDown. Callers can read and overwrite it through the getter and setter, which changes
    * what that filter compares against.
    */
   public long eventReceivedTime;

   /**
    * Invoked from onKeyDown when the centre key is pressed while the bottom row
    * (button_tvusage_group) is current. It stays null until setOpenDashboardListener is called,
    * and the call site checks for null.
    */
   public mc.a_2<n_2> openDashboardListener;

   public mc.a_2<n_2> pinCompleteListener;

   /**
    * Characters entered so far. It is built by string concatenation in onKeyDown and cut to four
    * characters once it reaches that length.
    */
   public String pin;

   /**
    * Resource id of the keypad row that D-pad input applies to. The switches in onKeyDown branch
    * on it, so it should hold one of the six row ids.
    */
   public int currentGroup;

   /**
    * Holds the views fetched in the constructor. It is final and assigned only after every
    * required lookup succeeds, so later methods can use its fields without null checks.
    */
   public final ViewPinInputBinding binding;

   /**
    * Builds the view from view_pin_input and fails fast with a NullPointerException that names the
    * first required id whose lookup came back null. Otherwise it sets the start state: top row,
    * labels 1/2/3, empty pin and listeners attached.
    */
   public PinInputView(Context context, AttributeSet attrs) {
      super(context, attrs, 0, 0);
      p.f(context, "context");
      // Starts on the top row, which matches the "1", "2", "3" labels set further down. This keeps
      // the labels and the left/centre/right digits in onKeyDown in step from the first key press.
      this.currentGroup = R.id.button_123;
      this.pin = "";
      // Inflates with this view as the parent, so the layout's children become children of this
      // ConstraintLayout and the lookups below run against this.
      LayoutInflater.from(context).inflate(R.layout.view_pin_input, this);
      // Id of the first required view that is missing from the inflated layout
      int missingId = R.id.app_icon_image_view;
      // Each lookup is paired with the missingId assigned just before it, so when any result is
      // null the nesting falls through to the throw below with that id. Example: if button_2 comes
      // back null, missingId was set to R.id.button_2 just before, and the exception names that
      // resource.
      ImageView appIconImageView = (ImageView)b5.d_2.i(this, R.id.app_icon_image_view);
      if (appIconImageView != null) {
         missingId = R.id.button_0;
         Button button0 = (Button)b5.d_2.i(this, R.id.button_0);
         if (button0 != null) {
            missingId = R.id.button_1;
            Button button1 = (Button)b5.d_2.i(this, R.id.button_1);
            if (button1 != null) {
               missingId = R.id.button_123;
               LinearLayout row123 = (LinearLayout)b5.d_2.i(this, R.id.button_123);
               if (row123 != null) {
                  missingId = R.id.button_2;
                  Button button2 = (Button)b5.d_2.i(this, R.id.button_2);
                  if (button2 != null) {
                     missingId = R.id.button_3;
                     Button button3 = (Button)b5.d_2.i(this, R.id.button_3);
                     if (button3 != null) {
                        missingId = R.id.button_4;
                        Button button4 = (Button)b5.d_2.i(this, R.id.button_4);
                        if (button4 != null) {
                           missingId = R.id.button_456;
                           LinearLayout row456 = (LinearLayout)b5.d_2.i(this, R.id.button_456);
                           if (row456 != null) {
                              missingId = R.id.button_5;
                              Button button5 = (Button)b5.d_2.i(this, R.id.button_5);
                              if (button5 != null) {
                                 missingId = R.id.button_6;
                                 Button button6 = (Button)b5.d_2.i(this, R.id.button_6);
                                 if (button6 != null) {
                                    missingId = R.id.button_7;
                                    Button button7 = (Button)b5.d_2.i(this, R.id.button_7);
                                    if (button7 != null) {
                                       missingId = R.id.button_789;
                                       LinearLayout row789 = (LinearLayout)b5.d_2.i(this, R.id.button_789);
                                       if (row789 != null) {
                                          missingId = R.id.button_8;
                                          Button button8 = (Button)b5.d_2.i(this, R.id.button_8);
                                          if (button8 != null) {
                                             missingId = R.id.button_9;
                                             Button button9 = (Button)b5.d_2.i(this, R.id.button_9);
                                             if (button9 != null) {
                                                missingId = R.id.button_del;
                                                ImageButton buttonDel = (ImageButton)b5.d_2.i(this, R.id.button_del);
                                                if (buttonDel != null) {
                                                   missingId = R.id.button_del_group;
                                                   LinearLayout delGroup = (LinearLayout)b5.d_2.i(this, R.id.button_del_group);
                                                   if (delGroup != null) {
                                                      missingId = R.id.button_HASH;
                                                      Button buttonHash = (Button)b5.d_2.i(this, R.id.button_HASH);
                                                      if (buttonHash != null) {
                                                         missingId = R.id.button_STAR;
                                                         Button buttonStar = (Button)b5.d_2.i(this, R.id.button_STAR);
                                                         if (buttonStar != null) {
                                                            missingId = R.id.button_STAR0HASH;
                                                            LinearLayout rowStar0Hash = (LinearLayout)b5.d_2.i(this, R.id.button_STAR0HASH);
                                                            if (rowStar0Hash != null) {
                                                               missingId = R.id.button_slider;
                                                               Button buttonSlider = (Button)b5.d_2.i(this, R.id.button_slider);
                                                               if (buttonSlider != null) {
                                                                  missingId = R.id.button_toggle_pin_mask;
                                                                  ImageButton buttonTogglePinMask = (ImageButton)b5.d_2.i(this, R.id.button_toggle_pin_mask);
                                                                  if (buttonTogglePinMask != null) {
                                                                     missingId = R.id.button_tvusage;
                                                                     MaterialButton buttonTvusage = (MaterialButton)b5.d_2.i(this, R.id.button_tvusage);
                                                                     if (buttonTvusage != null) {
                                                                        missingId = R.id.button_tvusage_group;
                                                                        LinearLayout buttonTvusageGroup = (LinearLayout)b5.d_2.i(this, R.id.button_tvusage_group);
                                                                        if (buttonTvusageGroup != null) {
                                                                           missingId = R.id.dpad_center_text;
                                                                           TextView dpadCenterText = (TextView)b5.d_2.i(this, R.id.dpad_center_text);
                                                                           if (dpadCenterText != null) {
                                                                              missingId = R.id.dpad_hint_container;
                                                                              LinearLayout dpadHintContainer = (LinearLayout)b5.d_2.i(this, R.id.dpad_hint_container);
                                                                              if (dpadHintContainer != null) {
                                                                                 missingId = R.id.dpad_image_view;
                                                                                 ImageView dpadImageView = (ImageView)b5.d_2.i(this, R.id.dpad_image_view);
                                                                                 if (dpadImageView != null) {
                                                                                    missingId = R.id.dpad_left_text;
                                                                                    TextView dpadLeftText = (TextView)b5.d_2.i(this, R.id.dpad_left_text);
                                                                                    if (dpadLeftText != null) {
                                                                                       missingId = R.id.dpad_right_text;
                                                                                       TextView dpadRightText = (TextView)b5.d_2.i(this, R.id.dpad_right_text);
                                                                                       if (dpadRightText != null) {
                                                                                          missingId = R.id.lock_images_container;
                                                                                          FrameLayout lockImagesContainer = (FrameLayout)b5.d_2.i(this, R.id.lock_images_container);
                                                                                          if (lockImagesContainer != null) {
                                                                                             missingId = R.id.pin_lock_image_view;
                                                                                             ImageView pinLockImageView = (ImageView)b5.d_2.i(this, R.id.pin_lock_image_view);
                                                                                             if (pinLockImageView != null) {
                                                                                                missingId = R.id.pin_mask;
                                                                                                PinView pinMask = (PinView)b5.d_2.i(this, R.id.pin_mask);
                                                                                                if (pinMask != null) {
                                                                                                   // Only some of the fetched views go into the
                                                                                                   // binding. The row containers, the slider button,
                                                                                                   // the tvusage button, the hint container, the D-pad
                                                                                                   // image and the lock image container are checked for
                                                                                                   // presence here but not kept.
                                                                                                   ViewPinInputBinding pinInputBinding = new ViewPinInputBinding(this, appIconImageView, button0, button1, button2, button3, button4, button5, button6, button7, button8, button9, buttonDel, buttonHash, buttonStar, buttonTogglePinMask, buttonTvusageGroup, dpadCenterText, dpadLeftText, dpadRightText, pinLockImageView, pinMask);
                                                                                                   this.binding = pinInputBinding;
                                                                                                   // Makes this view able to hold focus, which a view
                                                                                                   // needs in order to get key events through
                                                                                                   // onKeyDown.
                                                                                                   this.setFocusable(true);
                                                                                                   this.setKeyLabels("1", "2", "3");
                                                                                                   // All twelve character buttons, star and hash
                                                                                                   // included, get their own ClickListener2 instance
                                                                                                   // built with this view and the argument 1.
                                                                                                   Iterator iterator = i0_2.j(new Button[]{button0, button1, button2, button3, button4, button5, button6, button7, button8, button9, buttonStar, buttonHash}).iterator();

                                                                                                   while(iterator.hasNext()) {
                                                                                                      ((Button)iterator.next()).setOnClickListener(new ClickListener2(this, 1));
                                                                                                   }

                                                                                                   // The delete and mask-toggle image buttons get their
                                                                                                   // own listener types, each also built with this view
                                                                                                   // and 1.
                                                                                                   this.binding.buttonDel.setOnClickListener(new DeleteClickListener(this, 1));
                                                                                                   this.binding.buttonTogglePinMask.setOnClickListener(new MaskToggleClickListener(this, 1));
                                                                                                   // Returning here skips the throw below, which is
                                                                                                   // reached only when some lookup above gave null.
                                                                                                   return;
                                                                                                }
                                                                                             }
                                                                                          }
                                                                                       }
                                                                                    }
                                                                                 }
                                                                              }
                                                                           }
                                                                        }
                                                                     }
                                                                  }
                                                               }
                                                            }
                                                         }
                                                      }
                                                   }
                                                }
                                             }
                                          }
                                       }
                                    }
                                 }
                              }
                           }
                        }
                     }
                  }
               }
            }
         }
      }

      // missingId holds the id whose lookup failed, and it is turned into its resource name for
      // the message.
      String resourceName = this.getResources().getResourceName(missingId);
      throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
   }

   /**
    * Flips the PinView between masked and shown, and swaps the toggle icon to match. Pressing
    * right on the delete row in onKeyDown calls this too.
    */
   public final void togglePinVisibility() {
      PinView pinView = this.binding.pinMask;
      ImageView toggleButton;
      int iconId;
      // When the PinView's Q flag is set, the text is shown and the icon becomes
      // ic_pin_visibility. Otherwise the text is hidden and the icon becomes
      // ic_pin_visibility_off.
      if (pinView.Q) {
         pinView.setPasswordHidden(false);
         toggleButton = this.binding.buttonTogglePinMask;
         iconId = R.drawable.ic_pin_visibility;
      } else {
         pinView.setPasswordHidden(true);
         toggleButton = this.binding.buttonTogglePinMask;
         iconId = R.drawable.ic_pin_visibility_off;
      }

      toggleButton.setImageResource(iconId);
   }

   public final long getEventReceivedTime() {
      return this.eventReceivedTime;
   }

   public final String getPin() {
      return this.pin;
   }

   /**
    * Plays the shake animation on the lock icon. It does not change the pin.
    */
   public final void shakePin() {
      Animation animation = AnimationUtils.loadAnimation(this.getContext(), R.anim.shake);
      this.binding.pinLockImageView.startAnimation(animation);
   }

   /**
    * Clears both the PinView text and the pin field, so the displayed text and the value that
    * onKeyDown appends to stay the same.
    */
   public final void clearPin() {
      this.binding.pinMask.setText("");
      this.pin = "";
   }

   public final void setAppIcon(Drawable drawable) {
      this.binding.appIconImageView.setImageDrawable(drawable);
   }

   public final void setEventReceivedTime(long time) {
      this.eventReceivedTime = time;
   }

   /**
    * Stores the handler that onKeyDown calls for a centre press on the bottom row.
    */
   public final void setOpenDashboardListener(mc.a_2<n_2> listener) {
      p.f(listener, "listener");
      this.openDashboardListener = listener;
   }

   /**
    * Only replaces the field. The PinView is not updated until the next key press copies pin into
    * it.
    */
   public final void setPin(String value) {
      p.f(value, "<set-?>");
      this.pin = value;
   }

   public final void setPinCompleteListener(mc.a_2<n_2> listener) {
      this.pinCompleteListener = listener;
   }

   /**
    * Animates the layout to a new set of constraints tied to groupId. onKeyDown calls it after
    * every up or down press.
    */
   public final void moveToGroup(int groupId) {
      // endTransitions exists only from API 23. On those versions it stops any running transition
      // on this layout before a new one starts, so quick row changes do not overlap.
      if (Build.VERSION.SDK_INT >= 23) {
         TransitionManager.endTransitions(this);
      }

      ConstraintSet constraintSet = new ConstraintSet();
      // Cloning copies this layout's current constraints, so the applied set differs only in the
      // four constraints changed below.
      constraintSet.clone(this);
      // Constrain start, end, top and bottom to the target group
      constraintSet.d(6, groupId, 6);
      constraintSet.d(7, groupId, 7);
      constraintSet.d(3, groupId, 3);
      constraintSet.d(4, groupId, 4);
      // beginDelayedTransition has to run before applyTo so that the constraint change is animated
      // rather than applied at once.
      TransitionManager.beginDelayedTransition(this);
      constraintSet.applyTo(this);
   }

   public final void showUnlockedIcon() {
      this.binding.pinLockImageView.setImageResource(R.drawable.ic_lock_open);
   }

   /**
    * Sets the three hint labels under the D-pad picture. Each row's labels match what left, centre
    * and right do for that row in onKeyDown.
    */
   public final void setKeyLabels(String leftKey, String middleKey, String rightKey) {
      this.binding.dpadLeftText.setText(leftKey);
      this.binding.dpadCenterText.setText(middleKey);
      this.binding.dpadRightText.setText(rightKey);
   }

   /**
    * Passes the bottom row container to IpAddressUtils.hide.
    */
   public final void hideTvusageGroup() {
      LinearLayout group = this.binding.buttonTvusageGroup;
      p.e(group, "binding.buttonTvusageGroup");
      IpAddressUtils.hide(group);
   }

   /**
    * Handles remote keys: up and down change currentGroup, left, right and centre act on the
    * current row, and the number keys 0 to 9 add digits. Any other key goes to the superclass. The
    * result is true for the keys handled here, otherwise whatever the superclass returns.
    */
   @Override
   public final boolean onKeyDown(int keyCode, KeyEvent event) {
      // Drop up/down presses that arrive within 300 ms of the previous key event
      if ((new DateTime()).getMillis() - this.eventReceivedTime < 300L
            && q_2.v(i0_2.j(new Integer[]{19, 20}), event != null ? Integer.valueOf(event.getKeyCode()) : null)) {
         return false;
      }

      // Every event that gets past the filter restarts the 300 ms window, including digit and
      // centre keys.
      this.eventReceivedTime = (new DateTime()).getMillis();
      // A null event produces no pressed code, so it skips every branch and goes to the
      // superclass.
      Integer pressed = event != null ? Integer.valueOf(event.getKeyCode()) : null;
      boolean handled = true;

      // Up moves one row toward the top and sets the labels for the new row.
      if (pressed != null && pressed == 19) {
         int group;
         switch (this.currentGroup) {
            // On the top row, up stays on button_123 and only sets its labels again.
            case R.id.button_123:
            case R.id.button_456:
               this.setKeyLabels("1", "2", "3");
               group = R.id.button_123;
               break;
            case R.id.button_789:
               this.setKeyLabels("4", "5", "6");
               group = R.id.button_456;
               break;
            case R.id.button_STAR0HASH:
               this.setKeyLabels("7", "8", "9");
               group = R.id.button_789;
               break;
            case R.id.button_del_group:
               this.setKeyLabels("★", "0", "#");
               group = R.id.button_STAR0HASH;
               break;
            case R.id.button_tvusage_group:
               this.setKeyLabels("◁", " ", "ʘ");
               group = R.id.button_del_group;
               break;
            // Any currentGroup that is not one of the six rows gives -1, which is stored and
            // passed to moveToGroup.
            default:
               group = -1;
               break;
         }

         this.currentGroup = group;
         this.moveToGroup(group);
      } else if (pressed != null && pressed == 20) {
         int group;
         switch (this.currentGroup) {
            case R.id.button_123:
               this.setKeyLabels("4", "5", "6");
               group = R.id.button_456;
               break;
            case R.id.button_456:
               this.setKeyLabels("7", "8", "9");
               group = R.id.button_789;
               break;
            case R.id.button_789:
               this.setKeyLabels("★", "0", "#");
               group = R.id.button_STAR0HASH;
               break;
            case R.id.button_STAR0HASH:
               this.setKeyLabels("◁", " ", "ʘ");
               group = R.id.button_del_group;
               break;
            case R.id.button_del_group:
            // From the delete row and from the bottom row, down ends on button_tvusage_group with
            // blank labels. The only D-pad key with an action there is the centre key.
            case R.id.button_tvusage_group:
               this.setKeyLabels(" ", " ", " ");
               group = R.id.button_tvusage_group;
               break;
            default:
               group = -1;
               break;
         }

         this.currentGroup = group;
         this.moveToGroup(group);
      } else if (pressed != null && pressed == 21) {
         switch (this.currentGroup) {
            case R.id.button_123:
               this.pin = this.pin + '1';
               break;
            case R.id.button_456:
               this.pin = this.pin + '4';
               break;
            case R.id.button_789:
               this.pin = this.pin + '7';
               break;
            case R.id.button_STAR0HASH:
               this.pin = this.pin + '*';
               break;
            case R.id.button_del_group:
               // Remove the last entered character
               if (this.pin.length() > 0) {
                  String current = this.pin;
                  String shortened = current.substring(0, current.length() - 1);
                  p.e(shortened, "this as java.lang.String…ing(startIndex, endIndex)");
                  this.pin = shortened;
               } else {
                  this.pin = "";
               }
               break;
            default:
               break;
         }
      } else if (pressed != null && pressed == 22) {
         switch (this.currentGroup) {
            case R.id.button_123:
               this.pin = this.pin + '3';
               break;
            case R.id.button_456:
               this.pin = this.pin + '6';
               break;
            case R.id.button_789:
               this.pin = this.pin + '9';
               break;
            case R.id.button_STAR0HASH:
               this.pin = this.pin + '#';
               break;
            case R.id.button_del_group:
               this.togglePinVisibility();
               break;
            default:
               break;
         }
      } else if (pressed != null && pressed == 23) {
         switch (this.currentGroup) {
            case R.id.button_123:
               this.pin = this.pin + '2';
               break;
            case R.id.button_456:
               this.pin = this.pin + '5';
               break;
            case R.id.button_789:
               this.pin = this.pin + '8';
               break;
            case R.id.button_STAR0HASH:
               this.pin = this.pin + '0';
               break;
            case R.id.button_tvusage_group:
               mc.a_2<n_2> listener = this.openDashboardListener;
               if (listener != null) {
                  listener.g();
               }
               break;
            default:
               break;
         }
      } else if ((pressed != null && pressed == 7) || (pressed != null && pressed == 144)) {
         this.pin = this.pin + '0';
      } else if ((pressed != null && pressed == 8) || (pressed != null && pressed == 145)) {
         this.pin = this.pin + '1';
      } else if ((pressed != null && pressed == 9) || (pressed != null && pressed == 146)) {
         this.pin = this.pin + '2';
      } else if ((pressed != null && pressed == 10) || (pressed != null && pressed == 147)) {
         this.pin = this.pin + '3';
      } else if ((pressed != null && pressed == 11) || (pressed != null && pressed == 148)) {
         this.pin = this.pin + '4';
      } else if ((pressed != null && pressed == 12) || (pressed != null && pressed == 149)) {
         this.pin = this.pin + '5';
      } else if ((pressed != null && pressed == 13) || (pressed != null && pressed == 150)) {
         this.pin = this.pin + '6';
      } else if ((pressed != null && pressed == 14) || (pressed != null && pressed == 151)) {
         this.pin = this.pin + '7';
      } else if ((pressed != null && pressed == 15) || (pressed != null && pressed == 152)) {
         this.pin = this.pin + '8';
      } else if ((pressed != null && pressed == 16) || (pressed != null && pressed == 153)) {
         this.pin = this.pin + '9';
      } else {
         // Keys not handled here go to the superclass, and its return value is passed back
         // unchanged.
         handled = super.onKeyDown(keyCode, event);
      }

      // This runs for every event that gets past the filter, including keys passed to the
      // superclass. The PinView is set to the pin as it is at this point, before the cut below.
      this.binding.pinMask.setText(this.pin);

      // A PIN has four characters; once reached, trim and finish after a short delay
      if (this.pin.length() >= 4) {
         String trimmed = this.pin.substring(0, 4);
         p.e(trimmed, "this as java.lang.String…ing(startIndex, endIndex)");
         this.pin = trimmed;
         Handler handler = new Handler(Looper.getMainLooper());
         // An IndexedRunnable built with this view and 10 is posted on the main looper and runs
         // 300 ms later.
         handler.postDelayed(new IndexedRunnable(this, 10), 300L);
      }

      // True for every key handled in the branches above, including left, right and centre presses
      // that change nothing for the current row.
      return handled;
   }
}
