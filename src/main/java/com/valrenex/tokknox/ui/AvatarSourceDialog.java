package com.valrenex.tokknox.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import com.valrenex.tokknox.R;

/**
 * A dialog with an options with from where to source
 * the avatar image with.
 * 
 */
@SuppressWarnings("WeakerAccess")
public class AvatarSourceDialog extends DialogFragment {
	private static final String ARGS_KEY_TYPE = "ArgsKey.type";
	
	/** The set of choices the dialog offers */
	public enum Type {
		DEFAULT,
		WITH_FACEBOOK,
    WITH_AUTO_GENERATION
	}
	
	/** Where the avatar image is taken from */
	public enum AvatarSource {
		CAMERA,	
		GALLERY, 
		FACEBOOK,
    AUTO
	}
	
	/** The callbacks interface that clients should implement */
	public interface SourceSelectionListener {
		/**
		 *  @param dlg the handle to the dialog
		 *  @param source the source that was selected
		 */
		void onSourceSelected(DialogFragment dlg, AvatarSource source);
	}
	
	//<editor-fold desc="Private State/Stuff">
	
	private Type type;
	private SourceSelectionListener listener;
	private boolean hasCamera;
	
	//</editor-fold>

	//<editor-fold desc="Static Factory Helpers">
	
	/**
	 *  @param type the type of the dialog to show
	 *  @return the new instance
	 */
	public static AvatarSourceDialog newInstance(final Type type) {
	  final Bundle args = new Bundle();
	  args.putString(ARGS_KEY_TYPE, type.name());
	  
	  final AvatarSourceDialog dialog = new AvatarSourceDialog();
	  dialog.setArguments(args);
	  
	  return dialog;
	}
	
	//</editor-fold>

	//<editor-fold desc="Lifecycle Methods">
	
	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		
		// The activity takes precedence over the target fragment. If neither implements the
		// interface, listener stays null.
		if (activity instanceof SourceSelectionListener) {
  		listener = (SourceSelectionListener) activity;
		}
		else {
		  Fragment frag = getTargetFragment();
		  if (frag != null) {
  		  if (frag instanceof SourceSelectionListener) {
  		    listener = (SourceSelectionListener) frag;
  		  }
		  }
		}
	}
	
  @Override
	public void onCreate(final Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
    if (null == savedInstanceState) {
      final Bundle args = getArguments();
      if (args != null) {
        // valueOf throws if the type was never put in the arguments, since newInstance is the only
        // place that stores it.
        type = Type.valueOf(args.getString(ARGS_KEY_TYPE));
      }
    }
    else {
      // This restores the name written by onSaveInstanceState.
      type = Type.valueOf(savedInstanceState.getString(ARGS_KEY_TYPE));
    }
	}
  
  @Override
  public void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);
    
    outState.putString(ARGS_KEY_TYPE, type.name());
  }
	
	@Override
	public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
	  AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	  builder.setTitle(R.string.avatar_source_dialog_title);
	  
	  // Either a back or a front camera is enough to offer the camera option.
	  PackageManager pkgMgr = getActivity().getPackageManager();
	  // The result is kept in a field because onDialogItemClick must map indexes using the same
	  // filtered list that was shown.
	  hasCamera = pkgMgr.hasSystemFeature(PackageManager.FEATURE_CAMERA) || 
	               pkgMgr.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
	  
	  if (Type.DEFAULT == type) {	    
      String[] choices = getActivity().getResources().getStringArray(R.array.avatar_source_dialog_choices_default);
      String[] filtered;
      if (hasCamera) {
        filtered = choices;
      }
      else {
        // Skip the camera option
        filtered = new String[] { choices[1] };
      }
      
      builder.setItems(filtered, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
          onDialogItemClick(which);    
        }
      });
	  }
	  else if (Type.WITH_FACEBOOK == type) {
      String[] choices = getActivity().getResources().getStringArray(R.array.avatar_source_dialog_choices_with_facebook);
      String[] filtered;
      if (hasCamera) {
        filtered = choices;
      }
      else {
        // Skip the camera option
        filtered = new String[] { choices[1], choices[2] };
      }
      
      builder.setItems(filtered, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
          onDialogItemClick(which);  
        }
      });
	  }
	  else if (Type.WITH_AUTO_GENERATION == type) {
	    String[] choices = getActivity().getResources().getStringArray(R.array.avatar_source_dialog_choices_with_auto_generation);
      builder.setItems(hasCamera ? 
          choices : new String[] { 
              choices[0], choices[2] }, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
          // Which is here the index of the clicked entry.
          onDialogItemClick(which); 
        }
      });
	  }
	  else {
	    throw new IllegalArgumentException("Unknown type of " + type);
	  }

	  return builder.create();
	}
	
	private void onDialogItemClick(final int which) {
	  // Input which in here the index of the clicked entry.
	  
	  if (Type.DEFAULT == type) {
      // With a camera, index 0 is the camera and anything else is the gallery.
      if (hasCamera) {
        listener.onSourceSelected(AvatarSourceDialog.this,
          (0 == which ? AvatarSource.CAMERA: AvatarSource.GALLERY));
      }
      else {
        // Note: which will always be 0 in this case
        listener.onSourceSelected(AvatarSourceDialog.this, AvatarSource.GALLERY);
      }
	  } // DEFAULT
	  else if (Type.WITH_FACEBOOK == type) {
	    if (hasCamera) {
        // Indexes follow the unfiltered array order. An index outside 0 to 2 is ignored.
        switch (which) {
        case 0:
          listener.onSourceSelected(AvatarSourceDialog.this, AvatarSource.CAMERA); 
          break;
        case 1:
          listener.onSourceSelected(AvatarSourceDialog.this, AvatarSource.GALLERY);
          break;
        case 2:
          listener.onSourceSelected(AvatarSourceDialog.this, AvatarSource.FACEBOOK);
          break;
        }
	    }
	    else {
	      // These are the camera-less positions from onCreateDialog: 0 is gallery and 1 is
	      // facebook.
	      listener.onSourceSelected(AvatarSourceDialog.this,
	          (0 == which ? AvatarSource.GALLERY: AvatarSource.FACEBOOK));
	    }
	  } // WITH_FACEBOOK
	  else if (Type.WITH_AUTO_GENERATION == type) {
      // This mapping must be kept in step with the list built for this type in onCreateDialog.
      if (hasCamera) {
        switch (which) {
        case 0:
          listener.onSourceSelected(AvatarSourceDialog.this, AvatarSource.AUTO); 
          break;
        case 1:
          listener.onSourceSelected(AvatarSourceDialog.this, AvatarSource.CAMERA);
          break;
        case 2:
          listener.onSourceSelected(AvatarSourceDialog.this, AvatarSource.GALLERY);
          break;
        }
      }
      else {
        listener.onSourceSelected(AvatarSourceDialog.this,
            (0 == which ? AvatarSource.AUTO: AvatarSource.GALLERY));
      }   
	  } //  WITH_AUTO_GENERATION
	}
	
	//</editor-fold>
}
