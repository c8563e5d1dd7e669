/*
 * Binds a mixed list of feed entries to list rows: each entry is either a message (a plain post, a
 * follow event or a join event) or a record of users liking some content. One row layout holding
 * every section is inflated per recycled view. Its subviews are cached in a holder stored as the
 * view's tag, and getView toggles sections and fills text, images and click handlers for the entry
 * at the given position. Names in the text become tappable through clickify, whose spans open the
 * profile screen. Like buttons send a like or unlike call, flip the entry's local state and count,
 * save that state in user preferences and trigger a rebind.
 */
package com.valvobex.features.feed;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvobex.ValvobexLikeButton;
import com.valvobex.api.ValvobexFeedMessage;
import com.valvobex.api.ValvobexFeedMessage.MessageType;
import com.valvobex.api.ValvobexLikeObject;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexUser;
import com.valvobex.controller.ValvobexController;
import com.valvobex.controller.ValvobexFeedController;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.ValvobexFollowButton;
import com.valvobex.features.profile.ValvobexProfileActivity;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.general.ValvobexUserIdentifier;
import com.valvobex.utils.ValvobexActionUtils;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexImageRepositoryListener;
import com.valvobex.utils.ValvobexTimeUtils;

import java.util.List;

/**
 * Adapter for the feed list, which holds two kinds of rows: ValvobexFeedMessageItem and
 * ValvobexLikeObjectItem. Every row inflates the same layout containing all sections, and getView
 * shows or hides them per item. A recycled row keeps whatever visibility the previous item left,
 * so each branch sets the sections it depends on.
 */
public class ValvobexFeedAdapter extends BaseAdapter {

	/**
	 * Obtained from ValvobexDisplayUtils with this adapter and handed to every image and
	 * user-image load made while binding rows.
	 */
	private ValvobexImageRepositoryListener updateListListener;

	private LayoutInflater inflater;
	/**
	 * The list being shown. It stays null until setItems or a fresh construction, and getCount
	 * then reports 0. The like click handlers also lock on this list object.
	 */
	private List<ValvobexFeedItem> items;
	/**
	 * Holder of the row bound most recently; getView reassigns it at the start of each call, so it
	 * only describes the row being bound in that call.
	 */
	private ViewHolder viewHolder;

	/**
	 * Kept as an Activity because opening a profile needs startActivityForResult and updateList
	 * needs runOnUiThread.
	 */
	private Activity context;

	public ValvobexFeedAdapter(Activity context, boolean freshList) {
		this.inflater = LayoutInflater.from(context);
		updateListListener = ValvobexDisplayUtils.getUpdateListListener(context, this);
		this.context = context;

		// With freshList false the list stays null until setItems is called, so the adapter shows
		// no rows.
		if (freshList) {
			// Takes the controller's shared list itself, not a copy, so later changes to that list
			// appear after the next notifyDataSetChanged.
			setItems(ValvobexFeedController.instance.getItems());
		}
	}

	public void setItems(List<ValvobexFeedItem> items) {
		// Only swaps the reference; it does not call notifyDataSetChanged itself.
		this.items = items;
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(final int position) {
		return 0;
	}

	/**
	 * Builds or reuses a row, then fills it for the item at position. Message items hide the like
	 * section and show either the post or the event section, chosen by message type. Like items
	 * hide post and event and show the like section with either a media block or an embedded liked
	 * post. When the main user is anonymous, only the row's content layout is hidden.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated without a parent view; every layout, id and drawable is looked up by name
			// at run time through ValvobexResources.
			convertView = (ViewGroup) inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_feed_item"), null);

			// Each subview is found once here and cached, so binds on a recycled row skip all
			// lookups.
			viewHolder = new ViewHolder();
			viewHolder.userImage = (ImageView) convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemUserImage"));
			viewHolder.event = convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemEvent"));
			viewHolder.eventText = (TextView) convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemEventText"));
			viewHolder.eventTime = (TextView) convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemEventTime"));
			viewHolder.eventFollow = (ValvobexFollowButton) convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemEventFollow"));
			viewHolder.post = convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemPost"));
			viewHolder.postText = (TextView) convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemPostText"));
			viewHolder.postTime = (TextView) convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemPostTime"));
			viewHolder.postItem = convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemPostItem"));
			viewHolder.postItemImage = (ImageView) convertView.findViewById(ValvobexResources.getResourceId(
					"id/valvobexFeedItemPostItemImage"));
			viewHolder.postItemText = (TextView) convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemPostItemText"));
			viewHolder.postItemSubText = (TextView) convertView
					.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemPostItemSubText"));
			viewHolder.postLikeLayout = convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemPostLikeLayout"));
			viewHolder.postLike = convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemPostLike"));
			viewHolder.postLikeImage = (ImageView) convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemPostLikeImage"));
			viewHolder.postLikeNumber = (TextView) convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemPostLikeNumber"));
			viewHolder.postAction = (Button) convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemPostAction"));
			viewHolder.like = convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemLike"));
			viewHolder.likeText = (TextView) convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemLikeText"));
			viewHolder.likeTime = (TextView) convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemLikeTime"));
			viewHolder.likeItemLayout = convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemLikeItemLayout"));
			viewHolder.likeItem = convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemLikeItem"));
			viewHolder.likeItemImage = (ImageView) convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemLikeItemImage"));
			viewHolder.likeItemPlay = (ImageButton) convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemLikeItemPlay"));
			viewHolder.likeLikeLayout = convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemLikeLikeLayout"));
			viewHolder.likeLike = convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemLikeLike"));
			viewHolder.likeLikeImage = (ImageView) convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemLikeLikeImage"));
			viewHolder.likeLikeNumber = (TextView) convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemLikeLikeNumber"));
			viewHolder.likeShare = convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemLikeShare"));
			viewHolder.likePostOuterLayout = convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemLikePostOuterLayout"));
			viewHolder.likePostLayout = convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemLikePostLayout"));
			viewHolder.likePostUserImage = (ImageView) convertView
					.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemLikePostUserImage"));
			viewHolder.likePostPost = convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemLikePostPost"));
			viewHolder.likePostPostText = (TextView) convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemLikePostPostText"));
			viewHolder.likePostPostTime = (TextView) convertView.findViewById(ValvobexResources
					.getResourceId("id/valvobexFeedItemLikePostPostTime"));
			viewHolder.likePostPostItem = convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemLikePostPostItem"));
			viewHolder.likePostPostItemImage = (ImageView) convertView.findViewById(ValvobexResources
					.getResourceId("id/valvobexFeedItemLikePostPostItemImage"));
			viewHolder.likePostPostItemText = (TextView) convertView.findViewById(ValvobexResources
					.getResourceId("id/valvobexFeedItemLikePostPostItemText"));
			viewHolder.likePostPostItemSubText = (TextView) convertView.findViewById(ValvobexResources
					.getResourceId("id/valvobexFeedItemLikePostPostItemSubText"));
			viewHolder.likePostPostLikeLayout = convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemLikePostPostLikeLayout"));
			viewHolder.likePostPostLike = convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemLikePostPostLike"));
			viewHolder.likePostPostLikeImage = (ImageView) convertView.findViewById(ValvobexResources
					.getResourceId("id/valvobexFeedItemLikePostPostLikeImage"));
			viewHolder.likePostPostLikeNumber = (TextView) convertView.findViewById(ValvobexResources
					.getResourceId("id/valvobexFeedItemLikePostPostLikeNumber"));
			viewHolder.likePostPostAction = (Button) convertView.findViewById(ValvobexResources
					.getResourceId("id/valvobexFeedItemLikePostPostAction"));
			viewHolder.layout = convertView.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemLayout"));

			// Storing the holder on the view is what lets the else branch below recover it from a
			// recycled row.
			convertView.setTag(viewHolder);
		}
		else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Position comes from the list view and stays below getCount, so it indexes the current
		// list.
		final ValvobexFeedItem item = items.get(position);

		if (item instanceof ValvobexFeedMessageItem) {
			final ValvobexFeedMessage message = ((ValvobexFeedMessageItem) item).message;

			// A null otherUser passes this test, so only the sender decides in that case. Hiding
			// the layout keeps the row in the list but collapses its content.
			if (message.sender.isAnonymous() || (message.otherUser != null && message.otherUser.isAnonymous())) {
				viewHolder.layout.setVisibility(View.GONE);
			}
			else {
				viewHolder.layout.setVisibility(View.VISIBLE);
				// Message rows never use the like section, which a recycled like row may have left
				// visible.
				viewHolder.like.setVisibility(View.GONE);

				// Listeners are set again on every bind, so a recycled row opens the current
				// item's user, not the previous one's.
				viewHolder.userImage.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						openUserProfile(message.sender);
					}
				});
				ValvobexDisplayUtils.getUserImage(message.sender, viewHolder.userImage, updateListListener);

				String senderDisplayName = ValvobexDisplayUtils.getDisplayName(message.sender);
				// messageType is an int compared with enum ordinals, so the values depend on the
				// declaration order of MessageType.
				if (message.messageType == MessageType.NONE.ordinal()) {
					viewHolder.event.setVisibility(View.GONE);

					// The name comes first so its span starts at 0: for sender "Ann" the span
					// covers characters 0 to 3, and the message text follows after the space.
					viewHolder.postText.setText(senderDisplayName + " " + message.message);
					clickify(viewHolder.postText, 0, senderDisplayName.length(), new ClickSpan.OnClickListener() {

						@Override
						public void onClick() {
							openUserProfile(message.sender);
						}
					});

					// The time shown is the feed item's time, not a field of the message.
					viewHolder.postTime.setText(ValvobexTimeUtils.getServerTimeIntervalString(item.time));

					viewHolder.post.setVisibility(View.VISIBLE);

					// The attachment box shows when any of image URL, text or subtext is
					// non-empty; each part then hides itself when its own value is null or empty.
					if ((message.descImageUrl != null && !message.descImageUrl.equals("")) ||
							(message.descText != null && !message.descText.equals("")) || 
							(message.descSubText != null && !message.descSubText.equals("")))
					{
						viewHolder.postItem.setVisibility(View.VISIBLE);

						if (message.descImageUrl == null || message.descImageUrl.equals("")) {
							viewHolder.postItemImage.setVisibility(View.GONE);
						}
						else {
							viewHolder.postItemImage.setVisibility(View.VISIBLE);
							ValvobexDisplayUtils.getImage(message.descImageUrl, viewHolder.postItemImage, updateListListener);
						}

						if (message.descText == null || message.descText.equals("")) {
							viewHolder.postItemText.setVisibility(View.GONE);
						}
						else {
							viewHolder.postItemText.setVisibility(View.VISIBLE);
							viewHolder.postItemText.setText(message.descText);
						}

						if (message.descSubText == null || message.descSubText.equals("")) {
							viewHolder.postItemSubText.setVisibility(View.GONE);
						}
						else {
							viewHolder.postItemSubText.setVisibility(View.VISIBLE);
							viewHolder.postItemSubText.setText(message.descSubText);
						}
					}
					else {
						viewHolder.postItem.setVisibility(View.GONE);
					}

					// A non-empty actionVerb becomes the button label; a tap fires a post event
					// with actionId and then closes the panel.
					if (message.actionVerb == null || message.actionVerb.equals("")) {
						viewHolder.postAction.setVisibility(View.GONE);
					}
					else {
						viewHolder.postAction.setVisibility(View.VISIBLE);
						viewHolder.postAction.setText(message.actionVerb);
						viewHolder.postAction.setOnClickListener(new View.OnClickListener() {	
							@Override
							public void onClick(View v) {
								ValvobexController.instance.firePostEvent(message.actionId);
								ValvobexController.closePanel(context);
							}
						});
					}
					
					// Count and on/off icon come from the item's local state, which the click
					// handler below changes before rebinding.
					updateLikeButton(item, viewHolder.postLikeNumber, viewHolder.postLikeImage);
					
					viewHolder.postLike.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							// Liking needs a signed-in, non-anonymous user; otherwise only a
							// sign-in dialog appears and neither the state nor the count changes.
							if (ValvobexPreferences.instance.user == null || ValvobexPreferences.instance.user.isAnonymous()) {
								ValvobexDisplayUtils.displaySignInDialog(context, "like this activity and others");
							}
							else {
								// Holding the list's lock runs this toggle one at a time with any
								// other code that synchronizes on the same list.
								synchronized (items) {
									ValvobexProtocolWrapper protocolWrapper = new ValvobexProtocolWrapper(null);
	
									// The call follows the state before the flip: an item already
									// liked sends unlike, otherwise like, both keyed by
									// originalId.
									if (item.localIsLike) {
										protocolWrapper.unlike(message.originalId);
									}
									else {
										protocolWrapper.like(message.originalId);
									}
	
									// Local state flips right after the call is issued and is
									// saved through userInfo, so later lists can restore it.
									item.localIsLike = !item.localIsLike;
									ValvobexPreferences.instance.userInfo.setFeedLiked(context, message, item.localIsLike);
	
									// The count follows the new state: from 4 and not liked, a tap
									// gives liked and 5; a second tap gives not liked and 4 again.
									if (item.localIsLike) {
										item.numLikes++;
									}
									else {
										item.numLikes--;
									}
	
									// Rebinding reruns getView, which calls updateLikeButton to
									// show the new count and icon.
									notifyDataSetChanged();
								}
							}
						}
					});
				}
				else if (message.messageType == MessageType.FOLLOWING.ordinal() || message.messageType == MessageType.JOINED.ordinal()) {
					// Event rows show the sender's name plus either "started following" another
					// user or "just joined" the app, with a follow button for the user involved.
					viewHolder.event.setVisibility(View.VISIBLE);

					final ValvobexUser theUser;
					if (message.messageType == MessageType.FOLLOWING.ordinal()) {
						String otherDisplayName = ValvobexDisplayUtils.getDisplayName(message.otherUser);
						viewHolder.eventText.setText(senderDisplayName + " started following " + otherDisplayName);
						clickify(viewHolder.eventText, 0, senderDisplayName.length(), new ClickSpan.OnClickListener() {

							@Override
							public void onClick() {
								openUserProfile(message.sender);
							}
						});

						// The second span starts after the sender name and the fixed phrase, which
						// is 19 characters: for "Ann" and "Bob" it covers 22 to 25. The phrase
						// here and in setText must stay identical.
						clickify(viewHolder.eventText, senderDisplayName.length() + " started following ".length(), senderDisplayName.length()
								+ " started following ".length() + otherDisplayName.length(), new ClickSpan.OnClickListener() {

							@Override
							public void onClick() {
								openUserProfile(message.otherUser);
							}
						});

						// Follow events offer to follow the followed user; join events offer to
						// follow the sender.
						theUser = message.otherUser;
					}
					else {
						viewHolder.eventText.setText(senderDisplayName + " just joined " + ValvobexPreferences.instance.applicationData.appName);
						clickify(viewHolder.eventText, 0, senderDisplayName.length(), new ClickSpan.OnClickListener() {

							@Override
							public void onClick() {
								openUserProfile(message.sender);
							}
						});

						theUser = message.sender;
					}

					viewHolder.eventFollow.setUserName(ValvobexDisplayUtils.getFirstName(theUser));
					viewHolder.eventTime.setText(ValvobexTimeUtils.getServerTimeIntervalString(item.time));

					viewHolder.eventFollow.setFollowing(context, theUser.isFavorite);

					// A user cannot follow themselves, so the button is hidden when the target is
					// the current user.
					if (theUser.isMe()) {
						viewHolder.eventFollow.setVisibility(View.GONE);
					}
					else {
						viewHolder.eventFollow.setVisibility(View.VISIBLE);
					}

					// The tapped view is the follow button itself, cast back and passed to
					// onClickFollow with the target user.
					viewHolder.eventFollow.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							ValvobexFollowButton followButton = (ValvobexFollowButton) view;

							ValvobexActionUtils.onClickFollow(context, theUser, followButton);
						}
					});

					// Event rows hide the post section, which a recycled post row may have shown.
					viewHolder.post.setVisibility(View.GONE);
				}
			}
		}
		else if (item instanceof ValvobexLikeObjectItem) {
			final ValvobexLikeObject likeObject = ((ValvobexLikeObjectItem) item).object;

			// Requires users to hold at least one entry; the first user decides visibility, the
			// row image and the profile opened.
			if (likeObject.users.get(0).isAnonymous()) {
				viewHolder.layout.setVisibility(View.GONE);
			}
			else {
				viewHolder.layout.setVisibility(View.VISIBLE);
				viewHolder.like.setVisibility(View.VISIBLE);

				viewHolder.userImage.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						openUserProfile(likeObject.users.get(0));
					}
				});
				ValvobexDisplayUtils.getUserImage(likeObject.users.get(0), viewHolder.userImage, updateListListener);

				viewHolder.event.setVisibility(View.GONE);
				viewHolder.post.setVisibility(View.GONE);

				// POST objects always read "an Activity"; any other type with a null or empty
				// description reads "this".
				String description = likeObject.description;
				if (likeObject.type == ValvobexLikeButton.ValvobexLikeObjectType.POST) {
					description = "an Activity";
				}

				if (description == null || description.equals("")) {
					description = "this";
				}

				String usersString = ValvobexDisplayUtils.getUsersString(likeObject.users);
				// The verb agrees with the number of likers: a single user gives "Likes", more
				// give "Like". If getUsersString returns "Ann" for one user and the description is
				// null, the line reads "Ann Likes this".
				viewHolder.likeText.setText(usersString + " Like" + (likeObject.users.size() > 1 ? " " : "s ") + description);

				// One span covers the whole users string but opens only the first user's profile.
				clickify(viewHolder.likeText, 0, usersString.length(), new ClickSpan.OnClickListener() {

					@Override
					public void onClick() {
						openUserProfile(likeObject.users.get(0));
					}
				});

				viewHolder.likeTime.setText(ValvobexTimeUtils.getServerTimeIntervalString(item.time));

				// Image and video objects share the media block and hide the embedded post block.
				if (likeObject.type == ValvobexLikeButton.ValvobexLikeObjectType.IMAGE || likeObject.type == ValvobexLikeButton.ValvobexLikeObjectType.VIDEO) {
					viewHolder.likePostOuterLayout.setVisibility(View.GONE);

					String imageUrl = null;
					if (likeObject.type == ValvobexLikeButton.ValvobexLikeObjectType.IMAGE) {
						// For IMAGE, data is used directly as the image URL and the play button is
						// hidden.
						imageUrl = likeObject.data;
						viewHolder.likeItemPlay.setVisibility(View.GONE);
					}
					else {
						// The thumbnail is derived once and cached on the object, so later binds
						// skip parsing. The video id runs from just after "v=" to the next "&" or
						// the end. For example, "...v=abc12&t=5" gives "abc12". Data without
						// "youtube" or without "v=" leaves no image.
						if (likeObject.calculatedImageUrl == null && likeObject.data.contains("youtube")) {
							int idIndex = likeObject.data.indexOf("v=");

							if (idIndex != -1) {
								idIndex += 2;

								String id;
								int idIndexEnd = likeObject.data.indexOf("&", idIndex);
								if (idIndexEnd == -1) {
									id = likeObject.data.substring(idIndex);
								}
								else {
									id = likeObject.data.substring(idIndex, idIndexEnd);
								}

								likeObject.calculatedImageUrl = "http://i.ytimg.com/vi/" + id + "/hqdefault.jpg";
							}
						}

						viewHolder.likeItemPlay.setVisibility(View.VISIBLE);
						// Play opens data itself with ACTION_VIEW, letting the system choose an
						// app for the address.
						viewHolder.likeItemPlay.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(likeObject.data)));
							}
						});

						// Stays null when the cached value was never derived, which hides the
						// media block below.
						imageUrl = likeObject.calculatedImageUrl;
					}

					if (imageUrl == null) {
						viewHolder.likeItemLayout.setVisibility(View.GONE);
					}
					else {
						viewHolder.likeItemLayout.setVisibility(View.VISIBLE);
						ValvobexDisplayUtils.getImage(imageUrl, viewHolder.likeItemImage, updateListListener);
					}

					// Like state and count for media objects come from this item, shown on the
					// media block's own like views.
					updateLikeButton(item, viewHolder.likeLikeNumber, viewHolder.likeLikeImage);
					viewHolder.likeLike.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							if (ValvobexPreferences.instance.user == null || ValvobexPreferences.instance.user.isAnonymous()) {
								ValvobexDisplayUtils.displaySignInDialog(context, "like this activity and others");
							}
							else {
								// Same toggle as for messages, but keyed by data: like also sends
								// type and description, and the state is saved with setItemLiked.
								synchronized (items) {
									ValvobexProtocolWrapper protocolWrapper = new ValvobexProtocolWrapper(null);

									if (item.localIsLike) {
										protocolWrapper.unlike(likeObject.data);
									}
									else {
										protocolWrapper.like(likeObject.data, likeObject.type, likeObject.description);
									}

									item.localIsLike = !item.localIsLike;
									ValvobexPreferences.instance.userInfo.setItemLiked(context, likeObject, item.localIsLike);

									if (item.localIsLike) {
										item.numLikes++;
									}
									else {
										item.numLikes--;
									}

									notifyDataSetChanged();
								}
							}
						}
					});

					// Share sends data as plain text through a system chooser titled "Share".
					viewHolder.likeShare.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent i = new Intent(Intent.ACTION_SEND);
							i.setType("text/plain");
							i.putExtra(Intent.EXTRA_TEXT, likeObject.data);

							context.startActivity(Intent.createChooser(i, "Share"));
						}
					});
				}
				else if (likeObject.type == ValvobexLikeButton.ValvobexLikeObjectType.POST) {
					// The embedded post block repeats the post layout for the liked message, with
					// its own sender image, text and like views.
					viewHolder.likeItemLayout.setVisibility(View.GONE);
					viewHolder.likePostOuterLayout.setVisibility(View.VISIBLE);

					// POST like objects must carry a non-null feedMessage, since every line below
					// reads it.
					final ValvobexFeedMessage feedMessage = likeObject.feedMessage;

					viewHolder.likePostUserImage.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							openUserProfile(feedMessage.sender);
						}
					});
					ValvobexDisplayUtils.getUserImage(feedMessage.sender, viewHolder.likePostUserImage, updateListListener);

					String senderDisplayName = ValvobexDisplayUtils.getDisplayName(feedMessage.sender);
					viewHolder.likePostPostText.setText(senderDisplayName + " " + feedMessage.message);
					clickify(viewHolder.likePostPostText, 0, senderDisplayName.length(), new ClickSpan.OnClickListener() {

						@Override
						public void onClick() {
							openUserProfile(feedMessage.sender);
						}
					});

					// The embedded post shows the original message's time, while the outer line
					// shows the like item's time.
					viewHolder.likePostPostTime.setText(ValvobexTimeUtils.getServerTimeIntervalString(feedMessage.time));

					// Same attachment rules as the message branch, applied to the embedded views.
					if ((feedMessage.descImageUrl != null && !feedMessage.descImageUrl.equals("")) ||
							(feedMessage.descText != null && !feedMessage.descText.equals("")) || 
							(feedMessage.descSubText != null && !feedMessage.descSubText.equals("")))
					{
						viewHolder.likePostPostItem.setVisibility(View.VISIBLE);

						if (feedMessage.descImageUrl == null || feedMessage.descImageUrl.equals("")) {
							viewHolder.likePostPostItemImage.setVisibility(View.GONE);
						}
						else {
							viewHolder.likePostPostItemImage.setVisibility(View.VISIBLE);
							ValvobexDisplayUtils.getImage(feedMessage.descImageUrl, viewHolder.likePostPostItemImage, updateListListener);
						}

						if (feedMessage.descText == null || feedMessage.descText.equals("")) {
							viewHolder.likePostPostItemText.setVisibility(View.GONE);
						}
						else {
							viewHolder.likePostPostItemText.setVisibility(View.VISIBLE);
							viewHolder.likePostPostItemText.setText(feedMessage.descText);
						}

						if (feedMessage.descSubText == null || feedMessage.descSubText.equals("")) {
							viewHolder.likePostPostItemSubText.setVisibility(View.GONE);
						}
						else {
							viewHolder.likePostPostItemSubText.setVisibility(View.VISIBLE);
							viewHolder.likePostPostItemSubText.setText(feedMessage.descSubText);
						}
					}
					else {
						viewHolder.likePostPostItem.setVisibility(View.GONE);
					}

					if (feedMessage.actionVerb == null || feedMessage.actionVerb.equals("")) {
						viewHolder.likePostPostAction.setVisibility(View.GONE);
					}
					else {
						viewHolder.likePostPostAction.setVisibility(View.VISIBLE);
						viewHolder.likePostPostAction.setText(feedMessage.actionVerb);
						viewHolder.likePostPostAction.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								ValvobexController.instance.firePostEvent(feedMessage.actionId);
								ValvobexController.closePanel(context);
							}
						});
					}
					
					// The counter and icon still reflect the outer like item, not the embedded
					// message.
					updateLikeButton(item, viewHolder.likePostPostLikeNumber, viewHolder.likePostPostLikeImage);
					
					viewHolder.likePostPostLike.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							if (ValvobexPreferences.instance.user == null || ValvobexPreferences.instance.user.isAnonymous()) {
								ValvobexDisplayUtils.displaySignInDialog(context, "like this activity and others");
							}
							else {
								// Toggle keyed by the embedded message's originalId and saved with
								// setFeedLiked, matching message rows.
								synchronized (items) {
									ValvobexProtocolWrapper protocolWrapper = new ValvobexProtocolWrapper(null);

									if (item.localIsLike) {
										protocolWrapper.unlike(feedMessage.originalId);
									}
									else {
										protocolWrapper.like(feedMessage.originalId);
									}

									item.localIsLike = !item.localIsLike;
									ValvobexPreferences.instance.userInfo.setFeedLiked(context, feedMessage, item.localIsLike);

									if (item.localIsLike) {
										item.numLikes++;
									}
									else {
										item.numLikes--;
									}

									notifyDataSetChanged();
								}
							}
						}
					});
				}
				else {
					// Any other object type shows only the text line; both content blocks are
					// hidden.
					viewHolder.likeItemLayout.setVisibility(View.GONE);
					viewHolder.likePostOuterLayout.setVisibility(View.GONE);
				}
			}
		}

		return convertView;
	}

	private void updateList() {
		// Posts the refresh to the UI thread, so it can be requested from any thread.
		context.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});
	}

	private void updateLikeButton(ValvobexFeedItem item, TextView numberView, ImageView likeImage) {
		// Concatenation yields a String; passing the int directly would select the setText
		// overload that takes a resource id.
		numberView.setText("" + item.numLikes);

		if (item.localIsLike) {
			likeImage.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_like_on"));
		}
		else {
			likeImage.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_like_off"));
		}
	}

	/**
	 * The user travels as a ValvobexUserIdentifier under "user". The result returns to the hosting
	 * activity with request code 101.
	 */
	private void openUserProfile(ValvobexUser user) {
		// ValvobexProfileActivity opens on top of the hosting activity for the given user.
		Intent intent = new Intent(context, ValvobexProfileActivity.class);

		intent.putExtra("user", new ValvobexUserIdentifier(user));

		context.startActivityForResult(intent, ValvobexFeatureActivity.VALVOBEX_GENERAL_REQUEST_CODE);
	}

	/**
	 * Cached subviews of one row, grouped by section: event, post, like with its media block, and
	 * the post embedded inside a like.
	 */
	private static class ViewHolder {
		public View layout;

		public ImageView userImage;

		public View event;
		public TextView eventText;
		public TextView eventTime;
		public ValvobexFollowButton eventFollow;

		public View post;
		public TextView postText;
		public TextView postTime;
		public View postItem;
		public ImageView postItemImage;
		public TextView postItemText;
		public TextView postItemSubText;
		public View postLikeLayout;
		public View postLike;
		public ImageView postLikeImage;
		public TextView postLikeNumber;
		public Button postAction;

		public View like;
		public TextView likeText;
		public TextView likeTime;
		public View likeItemLayout;
		public View likeItem;
		public ImageView likeItemImage;
		public ImageButton likeItemPlay;
		public View likeLikeLayout;
		public View likeLike;
		public ImageView likeLikeImage;
		public TextView likeLikeNumber;
		public View likeShare;

		public View likePostOuterLayout;
		public View likePostLayout;
		public ImageView likePostUserImage;
		public View likePostPost;
		public TextView likePostPostText;
		public TextView likePostPostTime;
		public View likePostPostItem;
		public ImageView likePostPostItemImage;
		public TextView likePostPostItemText;
		public TextView likePostPostItemSubText;
		public View likePostPostLikeLayout;
		public View likePostPostLike;
		public ImageView likePostPostLikeImage;
		public TextView likePostPostLikeNumber;
		public Button likePostPostAction;
	}

	/**
	 * Clickable span that forwards taps to a listener with no arguments and paints its text in the
	 * leading color.
	 */
	private static class ClickSpan extends ClickableSpan {

		private OnClickListener mListener;

		public ClickSpan(OnClickListener listener) {
			mListener = listener;
		}

		@Override
		public void onClick(View widget) {
			// A null listener leaves the span styled but without any action.
			if (mListener != null)
				mListener.onClick();
		}

		public interface OnClickListener {
			void onClick();
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			// Replaces the default without calling super, so the text takes only the leading color
			// and no underline is set by this span.
			ds.setColor(ValvobexDisplayUtils.getLeadingColor());
		}
	}

	/**
	 * Adds a clickable span over start to end of the text the view holds now. It must run after
	 * setText, because a later setText replaces the text and drops the span. Offsets must lie
	 * within the text.
	 */
	public static void clickify(TextView view, int start, int end, final ClickSpan.OnClickListener listener) {
		CharSequence text = view.getText();
		ClickSpan span = new ClickSpan(listener);

		// Spannable text takes the span in place; other text is copied into a SpannableString,
		// spanned and set back on the view.
		if (text instanceof Spannable) {
			((Spannable) text).setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		else {
			SpannableString s = SpannableString.valueOf(text);
			s.setSpan(span, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			view.setText(s);
		}

		MovementMethod m = view.getMovementMethod();
		// ClickableSpan only receives taps under LinkMovementMethod; an existing one is kept as it
		// is.
		if ((m == null) || !(m instanceof LinkMovementMethod)) {
			view.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

}
