package com.zalnovio.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.google.gson.Gson;
import com.zalnovio.app.data.AppData;
import com.zalnovio.app.data.SocialInfo;
import com.zalnovio.app.pages.LinkedText;
import com.zalnovio.app.pages.blog.BlogPageData.BlogEntry;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Static helpers shared by the native screens. init must run first: sizes in dp are converted
 * with the kept application context.
 */
public class Utils {

	/** Icon placements, each with its own icon size. */
	public static final int LIST_PLACEMENT = 0;
	public static final int TAB_PLACEMENT = 1;
	/**
	 * Placements index ICON_SIZES_DP, so a new placement needs its size added there as well.
	 */
	public static final int GRID_PLACEMENT = 2;

	/** Icon sizes in dp, indexed by placement. */
	private static final int[] ICON_SIZES_DP = { 32, 32, 56 };

	/** An @name or #tag not inside a word (so not the @ of an e-mail address), or a web URL. */
	private static final Pattern LINK_PATTERN = Pattern.compile("(?<!\\w)[@#]\\w+|https?://\\S+");

	/**
	 * The application context, so the static field keeps no activity alive.
	 */
	private static Context sContext;

	public static void init(Context context) {
		sContext = context.getApplicationContext();
	}

	/**
	 * True for null, empty or whitespace only.
	 */
	public static boolean isBlankString(String s) {
		// trim drops leading and trailing characters up to the space, so tabs and newlines count
		// as blank.
		return s == null || s.trim().length() == 0;
	}

	/**
	 * Rounds to the nearest pixel: 4 dp at density 1.5 gives 6 px.
	 */
	public static int convertDpToPx(int dp) {
		// The int cast truncates, so adding 0.5 rounds to nearest for dp of zero or more.
		return (int) (dp * sContext.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * The page's icon is a URL and is used as given; a blank one gives null, which makes AQuery
	 * clear the image instead of loading.
	 */
	public static String getIconUrl(int placement, String icon) {
		return isBlankString(icon) ? null : icon;
	}

	/**
	 * Gives the icon view the square size of its placement; the view must already have layout
	 * params from its parent.
	 */
	public static void setIconSize(View view, int placement) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		// A placement outside 0 to 2 throws ArrayIndexOutOfBoundsException.
		params.width = params.height = convertDpToPx(ICON_SIZES_DP[placement]);
		view.setLayoutParams(params);
	}

	public static void setText(TextView textView, String text) {
		textView.setText(text);
	}

	/**
	 * Loads the URL into the view through AQuery (memory and file cached), with corners rounded by
	 * roundDp.
	 */
	public static void setImage(ImageView imageView, String url, int roundDp) {
		ImageOptions options = new ImageOptions();
		// ImageOptions.round is in pixels, so the dp radius is converted first.
		options.round = convertDpToPx(roundDp);
		new AQuery(imageView).image(url, options);
	}

	/**
	 * seconds since the epoch as local date and time, the way PhotoGallery shows photo times:
	 * 86400 gives 2/1/1970 00:00:00 in UTC.
	 */
	public static String timeAsText(long seconds) {
		// A new format per call, since SimpleDateFormat is not thread-safe. It uses the device's
		// default time zone, and the multiply is done in long.
		return new SimpleDateFormat("d/M/yyyy HH:mm:ss", Locale.getDefault()).format(new Date(seconds * 1000));
	}

	/**
	 * Returns a copy of picture with play drawn over its centre; picture itself is left unchanged.
	 */
	public static Bitmap drawPlayOnBitmap(Bitmap picture, Bitmap play) {
		// The copy is mutable because a Canvas can only draw into a mutable bitmap.
		Bitmap result = picture.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(result);
		// A play bitmap larger than picture gets negative offsets and is clipped at the edges,
		// still centred.
		canvas.drawBitmap(play, (result.getWidth() - play.getWidth()) / 2f,
				(result.getHeight() - play.getHeight()) / 2f, null);
		return result;
	}

	/**
	 * Reads a SocialInfo from its JSON keys and makes the share chooser for it, or null when there
	 * is nothing to share.
	 */
	public static Intent parseShareData(Activity activity, JSONObject shareData) {
		// activity is not used here. Gson ignores keys that match no SocialInfo field.
		SocialInfo info = new Gson().fromJson(shareData.toString(), SocialInfo.class);
		return createShareIntent(info);
	}

	/**
	 * The subject is the e-mail subject, else the title; the text is the e-mail body, else the
	 * short description, else the URL. Null when both are blank.
	 */
	private static Intent createShareIntent(SocialInfo info) {
		String subject = isBlankString(info.getEmailSubject()) ? info.getTitle() : info.getEmailSubject();
		String text = info.getEmailBody();
		if (isBlankString(text)) {
			text = isBlankString(info.getShortDesc()) ? info.getUrl() : info.getShortDesc();
		}
		// A blank one of the two is still sent as its extra. Only when both are blank is there
		// nothing to share.
		if (isBlankString(subject) && isBlankString(text)) {
			return null;
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		return Intent.createChooser(intent, info.getDialogTitle());
	}

	/**
	 * Shows text with each @name, #tag and URL clickable through its own newInstance() of
	 * linkedText, holding the matched text as its link. With a factory, each stretch of text
	 * before, between and after the links gets one span from it. The view is not used.
	 */
	public static void setTextLinks(TextView textView, String text, LinkedText linkedText, View view,
			ClickableSpanFactory factory) {
		SpannableString spannable = new SpannableString(text);
		Matcher matcher = LINK_PATTERN.matcher(text);
		int plainStart = 0;
		while (matcher.find()) {
			// No span for an empty stretch, as when a link starts the text or two links touch.
			if (factory != null && matcher.start() > plainStart) {
				spannable.setSpan(factory.createClickableSpan(), plainStart, matcher.start(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			// A fresh span per link, because setting the same span object again would move it
			// rather than add another.
			LinkedText link = linkedText.newInstance();
			link.setLink(matcher.group());
			spannable.setSpan(link, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			plainStart = matcher.end();
		}
		if (factory != null && text.length() > plainStart) {
			spannable.setSpan(factory.createClickableSpan(), plainStart, text.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		textView.setText(spannable);
		// Without LinkMovementMethod the ClickableSpans get no taps.
		textView.setMovementMethod(LinkMovementMethod.getInstance());
	}

	public interface ClickableSpanFactory {
		ClickableSpan createClickableSpan();
	}

	/**
	 * Helpers for the screens' shared parts: page transitions and the map and share buttons.
	 */
	public static class UI {

		/**
		 * List navigation slides (mirrored for RTL), grid navigation fades, tabs get no
		 * animation.
		 */
		public static void setTransactionAnimByNav(FragmentTransaction ft) {
			// Call before ft adds or replaces fragments, because custom animations apply only to
			// operations added after them.
			int navType = AppData.getInstance().getNavigationType();
			if (navType == AppData.NAV_LIST) {
				if (AppData.getInstance().getAppLayout().getMeta().isRtl()) {
					// The order is enter, exit, pop enter, pop exit. RTL swaps the sides so pages
					// come in from the left.
					ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right,
							R.anim.slide_in_right, R.anim.slide_out_left);
				} else {
					ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
							R.anim.slide_in_left, R.anim.slide_out_right);
				}
			} else if (navType == AppData.NAV_GRID) {
				ft.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);
			}
		}

		/**
		 * Without geo the show-on-map button is gone; otherwise a tap shows the point on the map
		 * with the title.
		 */
		public static void addShowOnMap(final BlogEntry.geo geo, final ConduitFragAct activity, AQuery aq,
				final String title) {
			if (geo == null) {
				aq.id(R.id.show_on_map_button_container).gone();
				return;
			}
			aq.id(R.id.show_on_map_button_container).clicked(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					activity.showMap(geo.getLat(), geo.getLon(), title, null);
				}
			});
		}

		/**
		 * Without info, or with nothing to share in it, the share button is gone; otherwise a tap
		 * opens the share chooser.
		 */
		public static void addShareButton(SocialInfo info, AQuery aq, final Activity activity) {
			// The intent is made once here, so later changes to info don't reach the button.
			final Intent shareIntent = info == null ? null : createShareIntent(info);
			if (shareIntent == null) {
				aq.id(R.id.share_button_container).gone();
				return;
			}
			aq.id(R.id.share_button_container).clicked(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					activity.startActivity(shareIntent);
				}
			});
		}
	}
}
