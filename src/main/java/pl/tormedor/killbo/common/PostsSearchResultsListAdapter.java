/*
 * Binds a list of UserPost objects to rows of a RecyclerView and turns taps on a row into app
 * actions. Each bind fills the row's texts, loads the post picture and the author avatar with
 * Glide, and attaches fresh click listeners that capture that row's post. Most actions are sent as
 * local broadcasts with the action "action-posts-list-action" and an "action" extra
 * ("addtosearch", "share", "blockuser", "abusivecontent", "edit"). Voting and deleting start
 * VotePostTask or DeletePostTask directly. Voting first checks RatedDocsCache to decide whether to
 * ask for confirmation. The post list is held by reference and shared with clear and addAll, which
 * change it in place and redraw every row.
 */
package pl.tormedor.killbo.common;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.google.common.base.Joiner;

import java.util.List;

import pl.tormedor.killbo.LocalConfiguration;
import pl.tormedor.killbo.MapsActivity;
import pl.tormedor.killbo.R;
import pl.tormedor.killbo.other.CircleTransform;
import pl.tormedor.killbo.tasks.DeletePostTask;
import pl.tormedor.killbo.tasks.VotePostTask;

public class PostsSearchResultsListAdapter extends  RecyclerView.Adapter<PostsSearchResultsListAdapter.CampaignListViewHolder> {

    /**
     * Same list object the constructor received, so clear() and addAll() change the caller's list
     * too; null is allowed and shows no rows.
     */
    private List<UserPost> posts;
    /**
     * Used as the context for Glide requests, dialogs, local broadcasts and the vote and delete
     * tasks.
     */
    final private MapsActivity ctx;
    /**
     * Overwritten from the device UID helper each time a row view is inflated.
     */
    String android_id = "";
    /**
     * Filled once in the constructor from MapsActivityHelper.allCampaigns().
     */
    private final List<String> currentlySubscribed;
    public PostsSearchResultsListAdapter(MapsActivity ctx, List<UserPost> posts) {
        super();
        this.posts = posts;
        this.ctx = ctx;
        currentlySubscribed = MapsActivityHelper.allCampaigns();
    }
    /**
     * Accepts a null list, unlike addAll, which needs posts to be non-null.
     */
    public void clear() {
        if (posts!=null) {
            posts.clear();
        }
        notifyDataSetChanged();
    }
    /**
     * Appends to the held list and redraws every row; posts must not be null here.
     */
    public void addAll(List<UserPost> posts)
    {
        this.posts.addAll(posts);
        notifyDataSetChanged();
    }
    @Override
    public CampaignListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_campaigns, parent, false);
        android_id = LocalConfiguration.getUniqueDeviceUID(parent.getContext().getContentResolver(), parent.getContext());
        return new CampaignListViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CampaignListViewHolder holder, int position) {
        fillPostDetails(holder, position);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView can be shown before any posts are set.
        return posts == null ? 0 : posts.size();
    }
    private void fillPostDetails(CampaignListViewHolder holder, int position) {
        holder.showProgressBarWorking(false);
        final UserPost post = posts.get(position);
        holder.txtDescription.setText(post.message);
        // Only a positive score is shown as a number; a null, zero or negative score shows the
        // prompt string instead. For example, 3 shows "3" and 0 shows the prompt.
        if (post.currentscore != null && post.currentscore > 0) {
            holder.txtScore.setText(post.currentscore.toString());
        }else{
            holder.txtScore.setText(R.string.badz_pierwszy_i_polub);
        }
        // Rows are recycled, so each branch here and below sets the view explicitly; otherwise a
        // row would keep the previous post's text. Tags ["a","b"] become "#a #b".
        if (post.hasTags()) {
            holder.txtTags.setText("#" + Joiner.on(" #").join(post.getTags()));
        }else{
            holder.txtTags.setText("");
        }
        String ago = GeoHelper.generateAgo(ctx, post.created);
        if (post.categorycode != null && !post.categorycode.isEmpty()) {
            // Reads as "<ago> <text_in> <category name>". Without a category code, only the
            // relative time is shown.
            holder.txtTime.setText(ago + " " + ctx.getString(R.string.text_in) + " " + CategoryHelper.categoryNameByCode(ctx, post.categorycode));
        }else{
            holder.txtTime.setText(ago);
        }
        // Order of precedence: the anylocation flag wins even when a name exists, then the
        // location name, then formatted coordinates, then the "not provided" text.
        if (post.anylocation){
            holder.txtCity.setText(R.string.add_location);
        }else
        if (post.locationname!=null && !post.locationname.isEmpty()) {
            holder.txtCity.setText(post.locationname );
        } else
        if (post.location!=null)
        {
            holder.txtCity.setText(post.locationLatLonFormatted());
        }else{
            holder.txtCity.setText(R.string.not_provided);
        }

        // An empty image id is treated like a null one and hides the picture.
        if (post.image!=null && !post.image.isEmpty())
        {
            holder.imgBigPicture.setVisibility(View.VISIBLE);
            // Loads a half-size thumbnail first and cross-fades to the full picture;
            // DiskCacheStrategy.ALL keeps both the source and the transformed images on disk.
            Glide.with(ctx)
                    .load("https://service.posts.example:3001/images/download/"+post.image)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.defaultcover))
                    .thumbnail(0.5f)
                    .into(holder.imgBigPicture);
        }else
        {
            // Clearing cancels any pending load for this recycled view, so the previous post's
            // picture cannot arrive late. GONE then removes the picture from the layout space.
            Glide.with(ctx).clear(holder.imgBigPicture);
           holder.imgBigPicture.setVisibility(View.GONE);
        }

        // Cancels any pending avatar load and resets to the default head first, so a post without
        // an icon never shows the previous author's avatar.
        Glide.with(ctx).clear(holder.imgProfileImage);
        holder.imgProfileImage.setImageResource(R.drawable.ic_account_circle_head_24dp);
        if (post.ownerInfo!=null){
            holder.txtUserName.setText(post.ownerInfo.user_name);
            holder.txtPostCount.setText(post.ownerInfo.postsCounterFormatted(ctx));
            // The first provider icon is preferred over the second; if both are empty, the default
            // head set just above stays in place.
            if (post.ownerInfo.fb_headicon!=null && !post.ownerInfo.fb_headicon.isEmpty()) {
                RequestBuilder<Drawable> builder = Glide.with(ctx)
                        .load(post.ownerInfo.fb_headicon)
                        .transition(DrawableTransitionOptions.withCrossFade());
                builder.apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL));
                // Crops the avatar to a circle and shows the default head as a placeholder while
                // loading.
                builder.apply(RequestOptions.bitmapTransform(new CircleTransform(ctx)).placeholder(R.drawable.ic_account_circle_head_24dp))
                        .thumbnail(0.5f)
                        .into(holder.imgProfileImage);
            }
            else
            if (post.ownerInfo.gplus_headicon!=null && !post.ownerInfo.gplus_headicon.isEmpty()) {
                RequestBuilder<Drawable> builder = Glide.with(ctx)
                        .load(post.ownerInfo.gplus_headicon)
                        .transition(DrawableTransitionOptions.withCrossFade());
                builder.apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL));
                builder.apply(RequestOptions.bitmapTransform(new CircleTransform(ctx)).placeholder(R.drawable.ic_account_circle_head_24dp))
                        .thumbnail(0.5f)
                        .into(holder.imgProfileImage);
            }
        }else{
            // Without owner info no avatar is loaded, so the default head remains.
            holder.txtUserName.setText(R.string.unknown_author);
            holder.txtPostCount.setText("");
        }

        // The listener is set or removed on every bind so a recycled row never keeps the previous
        // author's handler.
        if (post.ownerInfo!=null) {
            holder.txtUserName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent resultIntent = new Intent("action-posts-list-action");
                    resultIntent.putExtra("action","addtosearch");
                    UserOwnerFilter emailFilter = new UserOwnerFilter();
                    // The owner's id goes into the filter's email field, and the user name serves
                    // as its label.
                    emailFilter.email = post.ownerInfo.id;
                    emailFilter.user_name = post.ownerInfo.user_name;
                    emailFilter.toIntent(resultIntent);
                    LocalBroadcastManager.getInstance(ctx).sendBroadcast(resultIntent);
                }
            });
        } else {
            holder.txtUserName.setOnClickListener(null);
        }
        // The listener is always attached but does nothing for posts without coordinates,
        // including rows that show the "not provided" text.
        holder.txtCity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (post.location!=null) {
                    // Uses whatever txtCity currently shows as the filter label: the location
                    // name, the formatted coordinates, or the add-location text when anylocation
                    // is set.
                    String caption = ((TextView)v).getText().toString();
                    Intent resultIntent = new Intent("action-posts-list-action");
                    resultIntent.putExtra("action","addtosearch");

                    LocationDistanceFilter locationDistanceFilter = new LocationDistanceFilter();
                    locationDistanceFilter.locationname=caption;
                    // The search radius is fixed at "25km" regardless of the post.
                    locationDistanceFilter.distance = "25km";
                    locationDistanceFilter.lat = post.location.latitude;
                    locationDistanceFilter.lon = post.location.longitude;
                    locationDistanceFilter.toIntent(resultIntent);
                    LocalBroadcastManager.getInstance(ctx).sendBroadcast(resultIntent);
                }
            }
        });

        holder.imgThumbUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked at click time rather than at bind time, keyed by the current profile's
                // display email and the post id.
                final boolean alreadyVoted = new RatedDocsCache(ctx).isAlreadyVoted(MapsActivityHelper.myProfile.getDisplayEmail(),post.id);
                if (alreadyVoted) {
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(ctx);
                    builder1.setTitle(R.string.take_out_vote);
                    builder1.setMessage(R.string.take_out_vote_message);
                    builder1.setPositiveButton(
                            R.string.text_yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    String android_id = LocalConfiguration.getUniqueDeviceUID(ctx.getContentResolver(), ctx);
                                    // In this branch alreadyVoted is true, so the task receives
                                    // false. A vote already recorded is only changed after the
                                    // user confirms.
                                    VotePostTask votePostTask = new VotePostTask(ctx,  android_id,!alreadyVoted, post.id);
                                    votePostTask.execute();
                                }
                            });
                    builder1.setNegativeButton(
                            R.string.text_no,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();

                                }
                            });
                    builder1.show();

                }
                else
                {
                    String android_id = LocalConfiguration.getUniqueDeviceUID(ctx.getContentResolver(), ctx);
                    // Here alreadyVoted is false, so the task receives true and starts with no
                    // dialog.
                    VotePostTask votePostTask = new VotePostTask(ctx,  android_id,!alreadyVoted, post.id);
                    votePostTask.execute();
                }

            }
        });
        holder.imgPostOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                IconContextMenu icm = null;
                // The non-empty check stops a profile with a blank email from counting as the
                // owner. The owner menu appears only when both emails are non-empty and equal.
                if (!MapsActivityHelper.myProfile.getDisplayEmail().isEmpty() &&
                        post.owner_email!=null &&
                        !post.owner_email.isEmpty() &&
                        post.owner_email.equals(MapsActivityHelper.myProfile.getDisplayEmail())) {
                    icm = new IconContextMenu(ctx, R.menu.ownereditpostcontextmenu);
                }
                else{
                    icm = new IconContextMenu(ctx, R.menu.othereditpostcontextmenu);
                }
                icm.setTitle(ctx.getString(R.string.select_action));
                icm.setOnIconContextItemSelectedListener(new IconContextMenu.IconContextItemSelectedListener() {
                    @Override
                    public void onIconContextItemSelected(MenuItem item, Object info) {
                        // Menu ids not listed here do nothing.
                        switch (item.getItemId()) {
                            case R.id.action_edit_post:
                                processEditAction();break;
                            case R.id.action_delete_post:
                                processDeleteDialog();break;
                            case R.id.action_share_post:
                                processSharePost();break;
                            case R.id.action_block_user:
                                processBlockUser();break;
                            case R.id.action_report_obusive_content:
                                reportAbusiveContent();break;

                        }
                    }

                    private void processSharePost() {
                        Intent resultIntent = new Intent("action-posts-list-action");
                        resultIntent.putExtra("action", "share");
                        // The whole post is copied into the intent extras so the receiver can
                        // rebuild it.
                        post.toIntent(resultIntent);
                        LocalBroadcastManager.getInstance(ctx).sendBroadcast(resultIntent);
                    }

                    private void processBlockUser() {
                        Intent resultIntent = new Intent("action-posts-list-action");
                        resultIntent.putExtra("action", "blockuser");
                        resultIntent.putExtra("owner_email",post.owner_email);
                        // Without owner info the e-mail stands in for the name.
                        resultIntent.putExtra("owner_name", post.ownerInfo != null ? post.ownerInfo.user_name : post.owner_email);
                        LocalBroadcastManager.getInstance(ctx).sendBroadcast(resultIntent);
                    }

                    private void reportAbusiveContent() {
                        Intent resultIntent = new Intent("action-posts-list-action");
                        resultIntent.putExtra("action", "abusivecontent");
                        post.toIntent(resultIntent);

                        LocalBroadcastManager.getInstance(ctx).sendBroadcast(resultIntent);
                    }

                    private void processEditAction() {
                        Intent resultIntent = new Intent("action-posts-list-action");
                        resultIntent.putExtra("action","edit");
                        post.toIntent(resultIntent);
                        LocalBroadcastManager.getInstance(ctx).sendBroadcast(resultIntent);
                    }

                    private void processDeleteDialog() {
                        AlertDialog.Builder builder1 = new AlertDialog.Builder(ctx);
                        builder1.setMessage(R.string.delete_killbo_idea_question);
                        builder1.setPositiveButton(
                                R.string.yes_delete,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        String android_id = LocalConfiguration.getUniqueDeviceUID(ctx.getContentResolver(), ctx);
                                        // The device UID is read fresh when the deletion is
                                        // confirmed, not at bind time.
                                        DeletePostTask deletePostTask = new DeletePostTask(ctx,  android_id, post.id);
                                        deletePostTask.execute();
                                    }
                                });
                        builder1.setNegativeButton(
                                R.string.text_cancel,
                                new DialogInterface.OnClickListener() {
                                    // Cancel does nothing extra; AlertDialog dismisses itself when
                                    // a button is pressed.
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });

                        AlertDialog alert11 = builder1.create();
                        alert11.show();
                    }
                });
                icm.show();

            }
        });

    }

    public void UnregisterListeners() {
    }

    /**
     * Looks up each child view once per inflated row, so binding only sets values. Every id must
     * exist in list_item_campaigns, or the matching field is null and binding fails.
     */
    class CampaignListViewHolder extends RecyclerView.ViewHolder {
        private final TextView txtUserName;
        private final TextView txtPostCount;
        private final TextView txtTime;
        private final TextView txtDescription;
        private final TextView txtTags;
        private final TextView txtScore;
        private final ImageView imgThumbUp;
        private final ImageView imgLocation;
        private final TextView txtCity;
        private final ImageView imgProfileImage;
        private final ImageView imgPostOptions;
        private final ImageView imgBigPicture;
        int position = -1;



        public CampaignListViewHolder(View itemView) {
            super(itemView);
            imgBigPicture = (ImageView) itemView.findViewById(R.id.imgBigPicture);
            imgPostOptions = (ImageView) itemView.findViewById(R.id.imgPostOptions);
            imgProfileImage = (ImageView) itemView.findViewById(R.id.imgProfileImage);
            txtUserName = (TextView) itemView.findViewById(R.id.txtUserName);
            txtPostCount = (TextView) itemView.findViewById(R.id.txtPostCount);
            txtTime = (TextView)itemView.findViewById(R.id.txtTime);
            txtDescription = (TextView) itemView.findViewById(R.id.txtDescription);
            txtTags = (TextView) itemView.findViewById(R.id.txtTags);
            txtScore = (TextView) itemView.findViewById(R.id.txtScore);
            imgThumbUp = (ImageView) itemView.findViewById(R.id.imgThumbUp);
            imgLocation = (ImageView) itemView.findViewById(R.id.imgLocation);
            txtCity = (TextView) itemView.findViewById(R.id.txtCity);


        }

        private void showProgressBarWorking(boolean visible){
        }
    }
}
