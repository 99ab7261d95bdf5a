/*
 * Builds the whole player screen in code, loads the chosen catalog on a background executor and
 * drives a media session controller bound to PlaybackService. The list always shows `visible`,
 * which renderList derives from the catalog or the favorites plus the search text; tapping a row
 * turns that same list into the controller's queue. Player changes come back through a
 * Player.Listener and a one-second ticker into renderPlayer and renderProgress, which repaint the
 * panel and the rows. A news check runs on start and at each local midnight, and its completion
 * may offer an update dialog while the activity is resumed. The controller is connected in onStart
 * and released in onStop, so every player use first checks for null.
 */
package ru.elnotor.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;

import com.google.common.util.concurrent.ListenableFuture;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Only the favorites-filter flag goes into the saved instance state; the category comes back from
 * Library and the compact mode from shared preferences, so both survive without it.
 */
public final class MainActivity extends Activity {
    /**
     * Palette: INK for main text, ACCENT for selected buttons and hearts, PAPER for the screen
     * background, MUTED for secondary text.
     */
    private static final int INK = Color.rgb(52, 40, 31);
    private static final int ACCENT = Color.rgb(151, 79, 46);
    private static final int PAPER = Color.rgb(241, 233, 218);
    private static final int MUTED = Color.rgb(126, 110, 92);

    private Library library;
    private OfflineFiles offline;
    /**
     * Holds "skazki" or "pesni", the two values the category buttons pass to selectCategory;
     * renderList tints the buttons by comparing against these strings.
     */
    private String category;
    private boolean onlyFavorites;
    /**
     * Last catalog successfully loaded for the current category; replaced as a whole by
     * loadCatalog, and emptied by selectCategory and by a mirror change until the next load lands.
     */
    private List<Track> catalog = new ArrayList<>();
    /**
     * Derived list that the adapter, list clicks and playTrack all index into; rebuilt only by
     * renderList, so positions stay in step with what is drawn.
     */
    private List<Track> visible = new ArrayList<>();
    /**
     * True from the start of a load until the latest load finishes; it disables the refresh button
     * and picks the loading text for the empty view.
     */
    private boolean busy;
    // Results of loads started before the latest one are discarded.
    private int loadVersion;

    private Button stories;
    private Button songs;
    private Button favoriteFilter;
    private Button refresh;
    private ImageButton searchToggle;
    private EditText searchInput;
    private Button downloadAll;
    private TextView empty;
    private Button previous;
    private Button play;
    private Button stop;
    private Button next;
    private ImageButton newsBell;
    private TextView newsBadge;
    private Button heart;
    private TextView count;
    private TextView currentTitle;
    private TextView state;
    private TextView time;
    private SeekBar seek;
    /**
     * True while the user holds the seek thumb, so renderProgress does not pull the thumb back to
     * the playing position every second.
     */
    private boolean dragging;
    private TurntableView turntable;
    private ListView list;
    private TrackAdapter adapter;

    /**
     * Null until the connection future completes on the main thread and again after onStop, so
     * every use checks it first.
     */
    private MediaController player;
    /**
     * Latest connection request; the completion callback compares its own future against this one
     * to ignore a connection from an earlier start.
     */
    private ListenableFuture<MediaController> controllerFuture;
    /**
     * Single thread, so catalog loads run one after another in start order; shutdownNow in
     * onDestroy interrupts what is left.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reacts to every batch of player events with a full renderPlayer rather than handling each
     * event kind.
     */
    private final Player.Listener listener = new Player.Listener() {
        @Override
        public void onEvents(Player player, Player.Events events) {
            renderPlayer();
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            // This text lasts only until the next renderPlayer, which shows its own error line
            // while getPlayerError is non-null.
            state.setText("Не удалось воспроизвести. Проверьте сайт и подключение.");
            message("Не удалось загрузить трек. Проверьте адрес сайта, доступность MP3 и интернет.");
        }
    };
    /**
     * Runs every second while the activity is started: advances the time and seek bar and redraws
     * rows so the current-track highlight follows queue changes; it reposts itself and onStop
     * removes it.
     */
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            renderProgress();
            if (adapter != null) adapter.notifyDataSetChanged();
            handler.postDelayed(this, 1000);
        }
    };
    /**
     * Runs at local midnight: checks news, then schedules itself for the following midnight.
     */
    private final Runnable dailyNews = new Runnable() {
        @Override
        public void run() {
            checkNews();
            scheduleNewsCheck();
        }
    };
    private NewsStore newsStore;
    private LinearLayout newsContent;
    /**
     * True while a news refresh is in flight; it stops a second check from starting, hides the
     * unread badge and holds back the update dialog until the check completes.
     */
    private boolean newsLoading;
    /**
     * Persisted under "compact_player" in the "elnotor" preferences; when set, applyPlayerMode
     * hides the deck, title, state, seek bar and time.
     */
    private boolean compactPlayer;
    /**
     * Set only between onResume and onPause, so maybeOfferUpdate shows its dialog only while the
     * activity is in the foreground.
     */
    private boolean resumed;
    /**
     * Non-null while an update dialog is showing; its dismiss listener clears it, which keeps a
     * second dialog from stacking on the first.
     */
    private AlertDialog updateDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        library = new Library(this);
        offline = new OfflineFiles(this);
        compactPlayer = getSharedPreferences("elnotor", MODE_PRIVATE).getBoolean("compact_player", false);
        // migrateLegacy is handed to OfflineFiles.EXECUTOR, so whatever file work it does stays
        // off the main thread.
        OfflineFiles.EXECUTOR.execute(offline::migrateLegacy);
        newsStore = new NewsStore(this);
        // The category must be known before buildUi, because renderList tints the category buttons
        // and filters favorites by it.
        category = library.category();
        if (savedInstanceState != null) {
            onlyFavorites = savedInstanceState.getBoolean("favorites");
        }
        // buildUi has to run first: loadCatalog calls renderList at once, and renderList only
        // updates widgets once the adapter exists.
        buildUi();
        loadCatalog(false);
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        // Only this flag is saved; the search field is rebuilt empty and the catalog is reloaded
        // in onCreate.
        out.putBoolean("favorites", onlyFavorites);
        super.onSaveInstanceState(out);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A new controller is requested on each start because onStop releases the previous one.
        SessionToken token = new SessionToken(this, new ComponentName(this, PlaybackService.class));
        controllerFuture = new MediaController.Builder(this, token).buildAsync();
        // The future is captured locally so the callback can tell whether it still belongs to the
        // current start; after onStop or a newer onStart the field no longer matches and the
        // result is dropped.
        ListenableFuture<MediaController> future = controllerFuture;
        future.addListener(() -> {
            if (future != controllerFuture || isDestroyed()) return;
            try {
                player = future.get();
                player.addListener(listener);
                renderPlayer();
            } catch (Exception e) {
                message("Не удалось подключиться к проигрывателю");
            }
        }, command -> handler.post(command));
        // Starts the once-per-second refresh loop that onStop cancels.
        handler.post(ticker);
        // Checks news at once on every start, then arms the midnight check; scheduleNewsCheck
        // removes any earlier pending run first.
        checkNews();
        scheduleNewsCheck();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // When a check is still running, its completion calls maybeOfferUpdate instead, so the
        // dialog waits for fresh data.
        if (!newsLoading) maybeOfferUpdate();
    }

    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onStop() {
        handler.removeCallbacks(ticker);
        handler.removeCallbacks(dailyNews);
        // Passes false where renderPlayer passes whether playback is running, so the deck is drawn
        // as not playing while the activity is stopped.
        if (turntable != null) turntable.setRecord(category, currentTrack() != null, false);
        // The listener is removed before the reference is dropped, so no callbacks reach a stopped
        // activity.
        if (player != null) player.removeListener(listener);
        player = null;
        // releaseFuture releases the controller if connected or cancels the pending connection.
        if (controllerFuture != null) MediaController.releaseFuture(controllerFuture);
        controllerFuture = null;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Interrupts any catalog load still queued or running; their UI callbacks also check
        // isDestroyed before touching views.
        io.shutdownNow();
        super.onDestroy();
    }

    private void buildUi() {
        // In landscape the list column and the player panel sit side by side in a row, the column
        // with weight 1.2 against the panel's 1, so it takes about 55% of the width; in portrait
        // the column itself is the root and the panel is appended at its bottom.
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        LinearLayout content = column();
        LinearLayout shell = landscape ? row() : content;
        shell.setBackgroundColor(PAPER);
        if (landscape) {
            shell.setGravity(Gravity.TOP);
            LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.2f);
            contentParams.setMargins(0, 0, dp(12), 0);
            shell.addView(content, contentParams);
        }
        shell.setPadding(dp(18), dp(12), dp(18), dp(10));
        // Padding is recomputed from the fixed base plus the system bar insets each time they
        // change, and the insets are consumed so children do not pad for them again; for example a
        // 24dp status bar gives 12 + 24 = 36dp of top padding.
        shell.setOnApplyWindowInsetsListener((v, insets) -> {
            v.setPadding(
                    dp(18) + insets.getSystemWindowInsetLeft(),
                    dp(12) + insets.getSystemWindowInsetTop(),
                    dp(18) + insets.getSystemWindowInsetRight(),
                    dp(10) + insets.getSystemWindowInsetBottom()
            );
            return insets.consumeSystemWindowInsets();
        });
        setContentView(shell);

        LinearLayout heading = row();
        TextView title = text(getString(R.string.app_name), 24, INK);
        title.setTypeface(Typeface.create("serif", Typeface.BOLD));
        title.setMaxLines(2);
        // Shrinks the title uniformly from 24sp down to 14sp in 1sp steps, so a long name fits two
        // lines inside the fixed 54dp heading height instead of being cut off.
        title.setAutoSizeTextTypeUniformWithConfiguration(14, 24, 1, TypedValue.COMPLEX_UNIT_SP);
        heading.addView(title, new LinearLayout.LayoutParams(0, dp(54), 1));

        FrameLayout newsArea = new FrameLayout(this);
        newsBell = new ImageButton(this);
        newsBell.setImageResource(R.drawable.ic_news_bell);
        newsBell.setBackground(shape(Color.rgb(228, 214, 192), 14));
        newsBell.setContentDescription("Новости проекта");
        newsBell.setOnClickListener(v -> showNews());
        newsArea.addView(newsBell, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Dot badge over the bell, hidden until renderNews finds unread items; it is excluded from
        // accessibility because the bell's description already carries the unread count.
        newsBadge = text("●", 13, ACCENT);
        newsBadge.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        newsBadge.setVisibility(View.GONE);
        FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(dp(16), dp(18), Gravity.END | Gravity.TOP);
        newsArea.addView(newsBadge, badgeParams);
        LinearLayout.LayoutParams newsParams = new LinearLayout.LayoutParams(dp(48), dp(48));
        newsParams.setMargins(0, 0, dp(6), 0);
        heading.addView(newsArea, newsParams);
        Button menuButton = button("⋮", "Меню приложения");
        menuButton.setOnClickListener(this::showMenu);
        heading.addView(menuButton, new LinearLayout.LayoutParams(dp(52), dp(52)));
        content.addView(heading);
        TextView subtitle = text("Тёплый звук добрых историй", 14, MUTED);
        content.addView(subtitle);

        LinearLayout categories = row();
        categories.setPadding(0, dp(8), 0, dp(4));
        stories = button("Сказки", "Сказки");
        songs = button("Песни", "Песни");
        stories.setOnClickListener(v -> selectCategory("skazki"));
        songs.setOnClickListener(v -> selectCategory("pesni"));
        categories.addView(stories, weighted(54));
        categories.addView(songs, weighted(54));
        content.addView(categories);

        LinearLayout filters = row();
        favoriteFilter = button("♡ Избранное", "Показать избранное");
        favoriteFilter.setOnClickListener(v -> {
            onlyFavorites = !onlyFavorites;
            renderList();
        });
        refresh = button("↻ Обновить", "Скачать выбранный каталог с сайта");
        refresh.setOnClickListener(v -> loadCatalog(true));
        filters.addView(favoriteFilter, weighted(48));
        filters.addView(refresh, weighted(48));
        content.addView(filters);

        LinearLayout listHeading = row();
        listHeading.setGravity(Gravity.CENTER_VERTICAL);
        count = text("Загрузка каталога…", 13, MUTED);
        count.setPadding(dp(4), dp(8), 0, dp(8));
        listHeading.addView(count, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        searchToggle = new ImageButton(this);
        setSearchIcon(android.R.drawable.ic_menu_search);
        searchToggle.setColorFilter(ACCENT);
        searchToggle.setBackground(shape(Color.rgb(228, 214, 192), 10));
        searchToggle.setContentDescription("Поиск по названию");
        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(dp(34), dp(34));
        searchParams.setMargins(0, dp(3), 0, dp(3));
        listHeading.addView(searchToggle, searchParams);
        content.addView(listHeading);

        searchInput = new EditText(this);
        searchInput.setSingleLine(true);
        searchInput.setHint("Название трека");
        searchInput.setContentDescription("Поиск по названию трека");
        searchInput.setTextColor(INK);
        searchInput.setHintTextColor(MUTED);
        searchInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        searchInput.setVisibility(View.GONE);
        content.addView(searchInput, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
        // Each keystroke re-runs renderList, which trims and lowercases the text before filtering,
        // so the list narrows as the user types.
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { renderList(); }
            @Override public void afterTextChanged(Editable s) {}
        });
        searchToggle.setOnClickListener(v -> {
            // The same button opens and closes search; its icon and description flip to match.
            boolean show = searchInput.getVisibility() != View.VISIBLE;
            searchInput.setVisibility(show ? View.VISIBLE : View.GONE);
            setSearchIcon(show ? android.R.drawable.ic_menu_close_clear_cancel : android.R.drawable.ic_menu_search);
            searchToggle.setContentDescription(show ? "Закрыть поиск" : "Поиск по названию");
            InputMethodManager keyboard =
                    (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (show) {
                searchInput.requestFocus();
                // The keyboard request is posted so it runs after the field has become visible and
                // taken focus.
                searchInput.post(() -> keyboard.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT));
            } else {
                keyboard.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                searchInput.clearFocus();
                // Clearing the text fires the watcher, so closing search also restores the
                // unfiltered list.
                searchInput.setText("");
            }
        });

        downloadAll = button("↓ Скачать всё избранное", "Скачать все избранные сказки и песни");
        downloadAll.setOnClickListener(v -> downloadAllFavorites());
        content.addView(downloadAll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));

        FrameLayout listArea = new FrameLayout(this);
        list = new ListView(this);
        list.setDivider(null);
        list.setDividerHeight(dp(6));
        adapter = new TrackAdapter();
        list.setAdapter(adapter);
        // The position indexes `visible`, the same list the adapter draws, and playTrack rebuilds
        // the queue from that list.
        list.setOnItemClickListener((parent, view, position, id) -> playTrack(visible.get(position)));
        listArea.addView(list, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        empty = text("", 16, MUTED);
        empty.setGravity(Gravity.CENTER);
        empty.setPadding(dp(20), dp(20), dp(20), dp(20));
        listArea.addView(empty, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The list shows this text whenever the adapter reports zero rows; renderList picks the
        // wording.
        list.setEmptyView(empty);
        content.addView(listArea, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout panel = column();
        panel.setPadding(dp(14), dp(12), dp(14), dp(8));
        panel.setBackground(shape(Color.rgb(54, 43, 35), 18));
        turntable = new TurntableView(this);
        int availableHeight = getResources().getConfiguration().screenHeightDp;
        // The deck height is clamped from the screen height in dp: in portrait 800dp gives 800 −
        // 575 = 225, capped to 176; 640dp gives 65; 600dp gives 25, raised to the 64 floor. In
        // landscape the limits are 62 and 156 with 235 subtracted.
        int deckHeight = landscape
                ? Math.max(62, Math.min(156, availableHeight - 235))
                : Math.max(64, Math.min(176, availableHeight - 575));
        panel.addView(turntable, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(deckHeight)));
        LinearLayout.LayoutParams titleSpacing = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        titleSpacing.topMargin = dp(8);
        currentTitle = text("Выберите сказку или песню", 18, Color.rgb(245, 232, 208));
        currentTitle.setTypeface(null, Typeface.BOLD);
        currentTitle.setMaxLines(2);
        panel.addView(currentTitle, titleSpacing);
        state = text("", 12, Color.rgb(196, 177, 151));
        panel.addView(state);

        seek = new SeekBar(this);
        // The bar works in thousandths of the track duration, independent of the track's length.
        seek.setMax(1000);
        seek.setContentDescription("Позиция воспроизведения");
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int value, boolean user) {}
            @Override public void onStartTrackingTouch(SeekBar bar) { dragging = true; }
            @Override public void onStopTrackingTouch(SeekBar bar) {
                if (player != null && player.getDuration() > 0) {
                    // Multiplying before dividing keeps precision in long arithmetic: duration
                    // 200000 ms at progress 250 seeks to 200000 × 250 / 1000 = 50000 ms.
                    player.seekTo(player.getDuration() * bar.getProgress() / 1000);
                }
                // Cleared after the seek so the ticker moves the thumb again from the new
                // position.
                dragging = false;
            }
        });
        panel.addView(seek, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(32)));
        time = text("0:00 / 0:00", 12, Color.rgb(196, 177, 151));
        time.setGravity(Gravity.END);
        panel.addView(time);

        LinearLayout controls = row();
        previous = button("❮❮", "Предыдущий трек");
        play = button("▶", "Воспроизвести");
        stop = button("■", "Остановить");
        next = button("❯❯", "Следующий трек");
        heart = button("♡", "Добавить в избранное");
        previous.setOnClickListener(v -> { if (player != null) player.seekToPreviousMediaItem(); });
        next.setOnClickListener(v -> { if (player != null) player.seekToNextMediaItem(); });
        play.setOnClickListener(v -> togglePlay());
        // pause, stop and seekTo(0) leave the player idle at the start; togglePlay then prepares
        // again because the state is STATE_IDLE.
        stop.setOnClickListener(v -> { if (player != null) { player.pause(); player.stop(); player.seekTo(0); } });
        heart.setOnClickListener(v -> {
            Track track = currentTrack();
            if (track != null) toggleFavorite(track);
        });
        for (Button button : new Button[]{previous, play, stop, next, heart}) {
            controls.addView(button, weighted(54));
        }
        // The play button keeps the selected look permanently, unlike the other controls.
        tint(play, true);
        panel.addView(controls);
        if (landscape) {
            shell.addView(panel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        } else {
            content.addView(panel);
        }
        // Sets the compact-mode visibility first, then fills the list and the panel; the
        // controller is not connected yet, so play starts disabled.
        applyPlayerMode();
        renderList();
        renderPlayer();
    }

    private void selectCategory(String value) {
        // Re-selecting the current category does nothing, so no reload is started.
        if (category.equals(value)) return;
        category = value;
        library.setCategory(value);
        // The old category's tracks are dropped at once so they are not shown under the new
        // category while its load runs.
        catalog = new ArrayList<>();
        renderList();
        loadCatalog(false);
    }

    private void loadCatalog(boolean download) {
        // Each load takes a new number and its callbacks return unless it is still the latest:
        // switching categories twice quickly starts loads 1 and 2, and a late result from load 1
        // is discarded.
        int version = ++loadVersion;
        // Category and base address are read on the main thread before the hop, so later changes
        // do not affect this load.
        String selected = category;
        String base = library.base();
        busy = true;
        renderList();
        io.execute(() -> {
            try {
                // download picks library.refresh, used by the refresh button; otherwise
                // library.load is used.
                List<Track> loaded = download ? library.refresh(base, selected) : library.load(base, selected);
                runOnUiThread(() -> {
                    // A superseded load leaves busy set on purpose, because the newer load still
                    // owns it and will clear it.
                    if (isDestroyed() || version != loadVersion) return;
                    catalog = loaded;
                    busy = false;
                    renderList();
                    // The loaded-count message is shown only for an explicit refresh, not for the
                    // silent load on start or category change.
                    if (download) message("Каталог обновлён: " + loaded.size() + " треков");
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (isDestroyed() || version != loadVersion) return;
                    busy = false;
                    renderList();
                    message("Каталог не загружен. Проверьте подключение к интернету или настройте резервное зеркало.");
                });
            }
        });
    }

    private void setSearchIcon(int resource) {
        searchToggle.setImageResource(resource);
        // Padding is zeroed so the matrix offsets below are measured from the button's edge.
        searchToggle.setPadding(0, 0, 0, 0);
        searchToggle.setScaleType(ImageView.ScaleType.MATRIX);
        Drawable icon = searchToggle.getDrawable();
        Matrix matrix = new Matrix();
        // The icon is drawn at 70% of its intrinsic size and centered in the 34dp box: at density
        // 2 the box is 68px, a 48px icon becomes 33.6px and is offset by (68 − 33.6) / 2 = 17.2px
        // on each axis.
        float scale = .70f;
        matrix.setScale(scale, scale);
        matrix.postTranslate(
                (dp(34) - icon.getIntrinsicWidth() * scale) / 2f,
                (dp(34) - icon.getIntrinsicHeight() * scale) / 2f);
        searchToggle.setImageMatrix(matrix);
    }

    private void renderList() {
        // Favorites mode starts from the stored favorites for the current category, everything
        // else from a copy of the catalog.
        visible = onlyFavorites ? library.favorites(category) : new ArrayList<>(catalog);
        if (onlyFavorites) {
            // Each favorite is swapped for the catalog entry with the same id, so the list shows
            // the freshly loaded data; favorites missing from the catalog stay as stored.
            Map<String, Track> updated = new HashMap<>();
            for (Track t : catalog) updated.put(t.id(), t);
            for (int i = 0; i < visible.size(); i++)
                visible.set(i, updated.getOrDefault(visible.get(i).id(), visible.get(i)));
        }
        // The null check covers any call made before the search field exists; matching is a
        // case-insensitive substring test using Locale.ROOT.
        String query = searchInput == null ? "" : searchInput.getText().toString().trim().toLowerCase(Locale.ROOT);
        if (!query.isEmpty()) visible.removeIf(t -> !t.title.toLowerCase(Locale.ROOT).contains(query));
        // Before buildUi has made the adapter only `visible` is computed and no widgets are
        // touched.
        if (adapter == null) return;
        tint(stories, category.equals("skazki"));
        tint(songs, category.equals("pesni"));
        tint(favoriteFilter, onlyFavorites);
        favoriteFilter.setText(onlyFavorites ? "♥ Избранное" : "♡ Избранное");
        favoriteFilter.setContentDescription(onlyFavorites ? "Показать все треки" : "Показать избранное");
        refresh.setEnabled(!busy);
        refresh.setText(busy ? "Загрузка…" : "↻ Обновить");
        count.setText((onlyFavorites ? "Избранное · " : "Все треки · ") + visible.size());
        // Empty-view text priority: loading, then a search with no hits, then an empty favorites
        // list, then an empty catalog.
        empty.setText(busy ? "Загружаем каталог…"
                : !query.isEmpty() ? "Треки не найдены. Попробуйте другое название."
                : onlyFavorites ? "Здесь будут любимые треки.\nНажмите ♡ рядом с названием."
                : "В этом каталоге пока нет треков.");
        // Bulk download is offered only while the favorites filter is on.
        downloadAll.setVisibility(onlyFavorites ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    private void playTrack(Track track) {
        if (player == null) {
            message("Проигрыватель подключается. Попробуйте ещё раз.");
            return;
        }
        // The queue is the whole visible list, not only the tapped track, so next and previous
        // walk the list as displayed; index stays 0 when no id matches.
        List<MediaItem> queue = new ArrayList<>();
        int index = 0;
        try {
            for (int i = 0; i < visible.size(); i++) {
                Track t = visible.get(i);
                if (t.id().equals(track.id())) index = i;
                Bundle extras = new Bundle();
                extras.putString("category", t.category);
                // Category and file travel in the item's extras so currentTrack can rebuild a
                // Track from whatever the controller is playing.
                extras.putString("file", t.file);
                queue.add(new MediaItem.Builder()
                        .setMediaId(t.id())
                        .setCustomCacheKey(t.id())
                        .setUri(Urls.track(library.base(), t.file))
                        .setMediaMetadata(new MediaMetadata.Builder()
                                .setTitle(t.title)
                                .setArtist(t.category.equals("skazki") ? "Сказки" : "Песни")
                                .setExtras(extras)
                                .build())
                        .build());
            }
            player.setMediaItems(queue, index, 0);
            player.prepare();
            player.play();
        } catch (IllegalArgumentException e) {
            message(e.getMessage());
        }
    }

    private void togglePlay() {
        if (player == null) return;
        // With nothing loaded, play starts the first visible track; with an empty list it does
        // nothing.
        if (player.getCurrentMediaItem() == null) {
            if (!visible.isEmpty()) playTrack(visible.get(0));
            return;
        }
        // Same "playing" test renderPlayer uses for the button icon, so a tap always does what the
        // icon shows.
        if (player.getPlayWhenReady() && player.getPlaybackState() != Player.STATE_ENDED
                && player.getPlayerError() == null) {
            player.pause();
        } else {
            // An idle player, after stop or a failure, must be prepared again before play, and an
            // ended one is rewound so play restarts the track.
            if (player.getPlaybackState() == Player.STATE_IDLE) player.prepare();
            if (player.getPlaybackState() == Player.STATE_ENDED) player.seekTo(0);
            player.play();
        }
    }

    private Track currentTrack() {
        // The track is rebuilt from the media item's extras rather than looked up in the catalog,
        // so it still works after a category switch; items without extras count as no track.
        if (player == null || player.getCurrentMediaItem() == null) return null;
        MediaMetadata meta = player.getCurrentMediaItem().mediaMetadata;
        if (meta.extras == null) return null;
        return new Track(
                meta.extras.getString("category", "skazki"),
                meta.extras.getString("file", ""),
                meta.title == null ? "Без названия" : meta.title.toString()
        );
    }

    private void toggleFavorite(Track track) {
        // Whether the track was a favorite is read before toggling, because afterwards the answer
        // flips.
        boolean removed = library.isFavorite(track);
        library.toggle(track);
        if (removed) {
            try {
                // Removing a favorite also cancels its pending download; if that cancel throws,
                // the favorite is toggled back so the two stay consistent.
                offline.cancelPending(track.id());
            } catch (RuntimeException e) {
                library.toggle(track);
                message("Не удалось отменить загрузку. Попробуйте ещё раз.");
                return;
            }
        }
        renderList();
        renderPlayer();
        message(removed ? "Удалено из избранного" : "Добавлено в избранное");
    }

    private void renderPlayer() {
        // play is the last widget created before renderPlayer is first needed, so its null check
        // means the panel has not been built yet.
        if (play == null) return;
        Track track = currentTrack();
        boolean hasTrack = track != null;
        currentTitle.setText(hasTrack ? track.title : "Выберите сказку или песню");
        // With no track loaded the deck shows the selected category; it is drawn as playing only
        // outside compact mode and while the player is actually playing.
        turntable.setRecord(hasTrack ? track.category : category, hasTrack, !compactPlayer && player != null && player.isPlaying());
        play.setEnabled(player != null);
        stop.setEnabled(hasTrack);
        heart.setEnabled(hasTrack);
        // hasTrack implies the player is connected, so these calls do not meet a null player.
        previous.setEnabled(hasTrack && player.hasPreviousMediaItem());
        next.setEnabled(hasTrack && player.hasNextMediaItem());
        boolean playing = player != null && player.getPlayWhenReady()
                && player.getPlaybackState() != Player.STATE_ENDED && player.getPlayerError() == null;
        play.setText(playing ? "Ⅱ" : "▶");
        play.setContentDescription(playing ? "Пауза" : "Воспроизвести");
        boolean favorite = hasTrack && library.isFavorite(track);
        heart.setText(favorite ? "♥" : "♡");
        heart.setTextColor(favorite ? Color.rgb(180, 76, 72) : ACCENT);
        heart.setContentDescription(favorite ? "Удалить из избранного" : "Добавить в избранное");
        // State line priority: playback error, buffering, then ended, playing or stopped for a
        // loaded track, and a ready message otherwise.
        if (player != null && player.getPlayerError() != null)
            state.setText("Ошибка загрузки. Нажмите ▶ для повтора.");
        else if (player != null && player.getPlaybackState() == Player.STATE_BUFFERING)
            state.setText("Загружаем трек…");
        else if (hasTrack) {
            state.setText(player.getPlaybackState() == Player.STATE_ENDED ? "Воспроизведение завершено"
                    : player.isPlaying() ? "Сейчас играет" : "Воспроизведение остановлено");
        } else state.setText("Готов к воспроизведению");
        renderProgress();
        // Rows are redrawn so the highlight moves to the new current track.
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    private void renderProgress() {
        if (seek == null) return;
        long duration = player == null ? 0 : player.getDuration();
        long position = player == null ? 0 : player.getCurrentPosition();
        // An unknown (C.TIME_UNSET) or negative duration counts as zero, which disables the bar
        // and shows progress 0.
        if (duration == C.TIME_UNSET || duration < 0) duration = 0;
        seek.setEnabled(duration > 0 && player != null && player.isCurrentMediaItemSeekable());
        // While dragging the thumb is left alone; otherwise 30000 ms into a 120000 ms track gives
        // 30000 × 1000 / 120000 = 250.
        if (!dragging) seek.setProgress(duration > 0 ? (int) (position * 1000 / duration) : 0);
        time.setText(formatTime(position) + " / " + formatTime(duration));
    }

    private String formatTime(long millis) {
        // Negative positions are clamped to 0; 75000 ms gives "1:15" and 3725000 ms, 3725 s,
        // switches to the hour form "1:02:05".
        long seconds = Math.max(0, millis / 1000);
        return seconds >= 3600
                ? String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }

    private void scheduleNewsCheck() {
        // Removing first keeps onStart and the midnight run from stacking two pending checks.
        handler.removeCallbacks(dailyNews);
        ZonedDateTime now = ZonedDateTime.now();
        // The delay runs to the next local midnight in the device's zone; the 1000 ms floor keeps
        // a check fired just before midnight from rescheduling itself almost immediately, for
        // example 500 ms left becomes 1000.
        long delay = Duration.between(now, now.toLocalDate().plusDays(1).atStartOfDay(now.getZone())).toMillis();
        handler.postDelayed(dailyNews, Math.max(1000, delay));
    }

    private void checkNews() {
        // Only one refresh runs at a time; a call during a refresh is ignored, and the running one
        // redraws when done.
        if (newsLoading) return;
        newsLoading = true;
        renderNews();
        NewsStore.EXECUTOR.execute(() -> {
            // refreshIfDue runs on NewsStore.EXECUTOR; the result is handed back through the
            // main-thread handler before any view is touched.
            newsStore.refreshIfDue();
            handler.post(() -> {
                if (isDestroyed()) return;
                newsLoading = false;
                renderNews();
                // Completion is where a pending update offer gets its chance, since
                // maybeOfferUpdate refuses while loading.
                maybeOfferUpdate();
            });
        });
    }

    private String installedVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An empty string is returned if the package lookup fails.
            return "";
        }
    }

    private void maybeOfferUpdate() {
        // Shows at most one dialog, only in the foreground and only after news has finished
        // loading.
        if (!resumed || isFinishing() || isDestroyed() || newsLoading || updateDialog != null) return;
        NewsItem update = newsStore.availableUpdate(installedVersion());
        // claimDailyPrompt is asked only once an update is found, and a false answer suppresses
        // the dialog.
        if (update == null || !newsStore.claimDailyPrompt()) return;
        updateDialog = new AlertDialog.Builder(this)
                .setTitle("Доступна версия " + update.version)
                .setMessage(update.message + "\n\nУстановлена версия " + installedVersion()
                        + ". Скачать обновление с сайта проекта? Установите APK поверх приложения, чтобы сохранить настройки.")
                .setNegativeButton("Не сейчас", null)
                .setPositiveButton("Скачать", (d, w) -> openLink(AppUpdate.url(update)))
                .create();
        updateDialog.setOnDismissListener(d -> updateDialog = null);
        updateDialog.show();
    }

    private void showNews() {
        LinearLayout content = column();
        content.setPadding(dp(20), dp(8), dp(20), dp(12));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(content);
        // renderNews fills whichever container newsContent points at; the dismiss listener clears
        // it only if no newer dialog has replaced it.
        newsContent = content;
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Новости проекта")
                .setView(scroll)
                .setPositiveButton("Закрыть", null)
                .create();
        dialog.setOnDismissListener(d -> {
            if (newsContent == content) newsContent = null;
        });
        dialog.show();
        // checkNews may do nothing if a check is already running, so renderNews is called again to
        // draw the current state at once.
        checkNews();
        renderNews();
    }

    private void renderNews() {
        if (newsBell == null) return;
        List<NewsItem> unread = newsStore.unread();
        // The badge stays hidden while a check runs, even if older unread items exist.
        newsBadge.setVisibility(!newsLoading && !unread.isEmpty() ? View.VISIBLE : View.GONE);
        newsBell.setContentDescription(unread.isEmpty() ? "Новости проекта"
                : "Новости проекта. Непрочитанных: " + unread.size());
        if (newsContent == null) return;
        newsContent.removeAllViews();
        // While loading, or with nothing unread, the dialog shows a single status line instead of
        // entries.
        if (newsLoading || unread.isEmpty()) {
            newsContent.addView(text(newsLoading ? "Проверяем новости…" : "Новостей на сегодня нет", 16, MUTED));
            return;
        }
        for (NewsItem item : unread) {
            // The item date is parsed as an ISO date by LocalDate.parse and shown as
            // day.month.year under the title.
            Button entry = button(item.title + "\n" + LocalDate.parse(item.date).format(DateTimeFormatter.ofPattern("dd.MM.yyyy")),
                    "Новая новость: " + item.title);
            entry.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            entry.setPadding(dp(14), dp(10), dp(14), dp(10));
            entry.setMinHeight(dp(64));
            entry.setTypeface(null, Typeface.BOLD);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = dp(8);
            newsContent.addView(entry, params);
            entry.setOnClickListener(v -> {
                ScrollView scroll = new ScrollView(this);
                TextView message = text(item.message, 16, INK);
                message.setTextIsSelectable(true);
                message.setPadding(dp(24), dp(12), dp(24), dp(20));
                scroll.addView(message);
                AlertDialog detail = new AlertDialog.Builder(this)
                        .setTitle(item.title)
                        .setView(scroll)
                        .setPositiveButton("Закрыть", null)
                        .create();
                // Opening an item marks it read and re-renders, so the dialog list and the badge
                // follow newsStore.unread() again.
                detail.show();
                newsStore.markRead(item.id);
                renderNews();
            });
        }
    }

    private void applyPlayerMode() {
        int visibility = compactPlayer ? View.GONE : View.VISIBLE;
        // Compact mode hides the deck and the track details but keeps the control buttons.
        for (View view : new View[]{turntable, currentTitle, state, seek, time})
            view.setVisibility(visibility);
        // renderPlayer reruns so the deck's playing flag respects the new mode.
        renderPlayer();
    }

    private void showMenu(View anchor) {
        PopupMenu menu = new PopupMenu(this, anchor);
        menu.getMenu().add(0, 1, 0, "Резервное зеркало");
        menu.getMenu().add(0, 2, 1, "Сайт проекта");
        menu.getMenu().add(0, 3, 2, "Группа в Telegram");
        menu.getMenu().add(0, 4, 3, "Настройки скачивания");
        // Checkable items show the current compact and update settings each time the menu opens.
        menu.getMenu().add(0, 5, 4, "Компактный проигрыватель").setCheckable(true).setChecked(compactPlayer);
        menu.getMenu().add(0, 6, 5, "Предлагать обновления").setCheckable(true).setChecked(newsStore.updatesEnabled());
        menu.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case 1: mirrorSettings(); return true;
                case 2: openLink("https://player.example"); return true;
                case 3: openLink("https://t.me/example_channel"); return true;
                case 4: downloadSettings(); return true;
                // The new mode is saved before being applied, so it survives a restart.
                case 5:
                    compactPlayer = !compactPlayer;
                    getSharedPreferences("elnotor", MODE_PRIVATE).edit().putBoolean("compact_player", compactPlayer).apply();
                    applyPlayerMode();
                    return true;
                case 6:
                    newsStore.setUpdatesEnabled(!newsStore.updatesEnabled());
                    // Turning update offers back on gives maybeOfferUpdate an immediate chance to
                    // show the dialog.
                    if (newsStore.updatesEnabled()) maybeOfferUpdate();
                    return true;
            }
            return false;
        });
        menu.show();
    }

    private void downloadSettings() {
        LinearLayout content = column();
        content.setPadding(dp(24), dp(12), dp(24), dp(12));
        Switch wifi = new Switch(this);
        wifi.setText("Скачивать только по Wi-Fi");
        wifi.setChecked(offline.wifiOnly());
        content.addView(wifi);
        content.addView(text("Используется тип соединения Wi-Fi, даже если сеть помечена как платная. "
                + "Настройка не ограничивает потоковое прослушивание. Загрузки продолжаются при появлении разрешённой сети.", 14, MUTED));
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Скачивание")
                .setView(content)
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Сохранить", null)
                .create();
        // The positive button's listener is replaced after the dialog is shown, so a failing
        // setWifiOnly keeps the dialog open instead of closing it automatically.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            try {
                offline.setWifiOnly(wifi.isChecked());
                dialog.dismiss();
                // Rows are redrawn because their download labels come from offline.state.
                adapter.notifyDataSetChanged();
            } catch (RuntimeException e) {
                message("Не удалось изменить очередь загрузок. Проверьте свободное место и повторите попытку.");
            }
        }));
        dialog.show();
    }

    private void downloadAllFavorites() {
        // Favorites of both categories are collected on the main thread as a snapshot before the
        // background work.
        List<Track> all = new ArrayList<>(library.favorites("skazki"));
        all.addAll(library.favorites("pesni"));
        Context application = getApplicationContext();
        message("Избранные треки добавляются в очередь скачивания");
        OfflineFiles.EXECUTOR.execute(() -> {
            // The background pass builds its own OfflineFiles and Library from the application
            // context rather than using the activity's instances.
            OfflineFiles files = new OfflineFiles(application);
            int added = 0;
            int failed = 0;
            for (Track track : all) {
                // Tracks already downloaded or in progress are skipped, and a fresh Library is
                // read per track so favorites removed since the snapshot are skipped too.
                if (files.state(track.id()).ready() || files.state(track.id()).active()) continue;
                Library latestLibrary = new Library(application);
                if (!latestLibrary.isFavorite(track)) continue;
                try {
                    files.enqueue(track, latestLibrary);
                    added++;
                } catch (RuntimeException e) {
                    failed++;
                }
            }
            // For example 5 queued and 1 failing gives "…: 5. …: 1"; the failure part appears only
            // when failed is above zero.
            String result = "Добавлено в очередь: " + added + (failed > 0 ? ". Не удалось добавить: " + failed : "");
            handler.post(() -> {
                if (isDestroyed()) return;
                message(result);
                adapter.notifyDataSetChanged();
            });
        });
    }

    private void downloadAction(Track track) {
        OfflineFiles.State status = offline.state(track.id());
        // A downloaded or downloading track offers one action, delete or cancel; otherwise the tap
        // starts a download.
        if (status.ready() || status.active()) {
            new AlertDialog.Builder(this)
                    .setTitle(track.title)
                    .setItems(new String[]{status.ready() ? "Удалить скачанный файл" : "Отменить скачивание"}, (dialog, which) -> {
                        try {
                            Track current = currentTrack();
                            // Deleting the file of the track now playing stops playback first, so
                            // the player is not left on a removed file.
                            if (status.ready() && current != null && current.id().equals(track.id()) && player != null) {
                                player.pause();
                                player.stop();
                            }
                            offline.remove(track.id());
                            adapter.notifyDataSetChanged();
                            message(status.ready() ? "Файл удалён. Избранное сохранено." : "Скачивание отменено");
                        } catch (RuntimeException e) {
                            message("Не удалось удалить файл. Попробуйте ещё раз.");
                        }
                    })
                    .show();
            return;
        }
        try {
            // Enqueue errors are reported and leave the row as it was.
            offline.enqueue(track, library);
            adapter.notifyDataSetChanged();
        } catch (RuntimeException e) {
            message("Не удалось начать скачивание. Проверьте свободное место и доступность службы загрузок.");
        }
    }

    private void openLink(String url) {
        try {
            // CATEGORY_BROWSABLE limits the intent to activities that accept web links; without
            // one a message is shown instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (ActivityNotFoundException e) {
            message("Не найдено приложение для открытия ссылки. Установите браузер.");
        }
    }

    private void mirrorSettings() {
        LinearLayout box = column();
        box.setPadding(dp(24), dp(10), dp(24), 0);
        TextView hint = text("Оставьте поле пустым, чтобы использовать основной источник. "
                + "Если укажете адрес резервного зеркала, приложение будет использовать его. "
                + "После изменения нажмите «Обновить» в нужном разделе.", 15, INK);
        box.addView(hint);
        EditText address = new EditText(this);
        address.setSingleLine(true);
        address.setHint("https://example.com");
        address.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        address.setText(library.mirror());
        box.addView(address);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Резервное зеркало")
                .setView(box)
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Сохранить", null)
                .create();
        // As in downloadSettings, the button listener is set after show so an invalid address
        // keeps the dialog open with an error on the field.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            try {
                // Comparing the effective base before and after tells whether the address really
                // changed.
                String previousBase = library.base();
                library.setMirror(address.getText().toString());
                if (!previousBase.equals(library.base())) {
                    // A changed base clears the player and catalog because the queued URIs were
                    // built from the old address, then the catalog reloads from the new one.
                    if (player != null) {
                        player.stop();
                        player.clearMediaItems();
                    }
                    catalog.clear();
                    loadCatalog(false);
                }
                dialog.dismiss();
                renderPlayer();
            }
            catch (IllegalArgumentException e) { address.setError(e.getMessage()); }
        }));
        dialog.show();
    }

    private void message(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    private int dp(int value) {
        // Converts dp to pixels with rounding: at density 2.625, dp(18) = 47.25 → 47.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private LinearLayout column() {
        LinearLayout v = new LinearLayout(this);
        v.setOrientation(LinearLayout.VERTICAL);
        return v;
    }

    /**
     * Horizontal is LinearLayout's default orientation, so only the vertical centering is set
     * here.
     */
    private LinearLayout row() {
        LinearLayout v = new LinearLayout(this);
        v.setGravity(Gravity.CENTER_VERTICAL);
        return v;
    }

    private TextView text(String value, int size, int color) {
        TextView v = new TextView(this);
        v.setText(value);
        v.setTextSize(size);
        v.setTextColor(color);
        return v;
    }

    private GradientDrawable shape(int color, int radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(radius));
        return d;
    }

    private Button button(String label, String description) {
        Button b = new Button(this);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextSize(15);
        // Both minimum widths are zeroed so buttons can shrink to their weighted share in narrow
        // rows.
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setPadding(dp(4), 0, dp(4), 0);
        b.setContentDescription(description);
        tint(b, false);
        return b;
    }

    /**
     * A selected button is white on the accent color; others are accent on the light beige used
     * across the screen.
     */
    private void tint(Button b, boolean selected) {
        b.setTextColor(selected ? Color.WHITE : ACCENT);
        b.setBackground(shape(selected ? ACCENT : Color.rgb(228, 214, 192), 14));
    }

    /**
     * Zero width with weight 1 splits a row equally among the buttons, each with a 3dp margin.
     */
    private LinearLayout.LayoutParams weighted(int height) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, dp(height), 1);
        p.setMargins(dp(3), dp(3), dp(3), dp(3));
        return p;
    }

    /**
     * Draws `visible` row by row; since rows are redrawn every second by the ticker, each row
     * reads its download and favorite state anew.
     */
    private class TrackAdapter extends BaseAdapter {
        @Override public int getCount() { return visible.size(); }
        @Override public Object getItem(int position) { return visible.get(position); }
        /**
         * The id is just the position, so it carries no identity across list changes.
         */
        @Override public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is built only when nothing is recycled; later code finds children by
            // index, so the order info, heart, download must stay as built.
            LinearLayout row = convertView == null ? row() : (LinearLayout) convertView;
            if (convertView == null) {
                row.setPadding(dp(12), dp(8), dp(6), dp(8));
                row.setMinimumHeight(dp(64));
                LinearLayout info = column();
                TextView title = text("", 16, INK);
                title.setMaxLines(3);
                info.addView(title);
                TextView downloadStatus = text("", 12, MUTED);
                info.addView(downloadStatus);
                row.addView(info, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                Button fav = button("♡", "Добавить в избранное");
                fav.setFocusable(false);
                row.addView(fav, new LinearLayout.LayoutParams(dp(48), dp(48)));
                Button download = button("↓", "Скачать");
                download.setFocusable(false);
                row.addView(download, new LinearLayout.LayoutParams(dp(48), dp(48)));
            }
            // The current track is found by id, so the highlight follows the playing item even
            // when it came from a different list.
            Track track = visible.get(position);
            Track playing = currentTrack();
            boolean current = playing != null && playing.id().equals(track.id());
            row.setBackground(shape(current ? Color.rgb(226, 202, 166) : Color.rgb(250, 244, 232), 14));
            LinearLayout info = (LinearLayout) row.getChildAt(0);
            ((TextView) info.getChildAt(0)).setText(track.title);
            OfflineFiles.State downloadState = offline.state(track.id());
            TextView downloadStatus = (TextView) info.getChildAt(1);
            downloadStatus.setText(downloadState.label());
            // The status line is hidden when the status is 0 and shown with label() otherwise.
            downloadStatus.setVisibility(downloadState.status == 0 ? View.GONE : View.VISIBLE);
            Button download = (Button) row.getChildAt(2);
            // The download button shows for favorites and for already downloaded files, so a file
            // can still be removed after its track is unfavorited.
            download.setVisibility(library.isFavorite(track) || downloadState.ready() ? View.VISIBLE : View.GONE);
            download.setText(downloadState.ready() ? "✓" : downloadState.active() ? "×" : "↓");
            download.setContentDescription((downloadState.ready() ? "Удалить скачанный файл: "
                    : downloadState.active() ? "Отменить скачивание: " : "Скачать: ") + track.title);
            // Listeners are rebound on every call because a recycled row may now show a different
            // track.
            download.setOnClickListener(v -> downloadAction(track));
            Button fav = (Button) row.getChildAt(1);
            boolean favorite = library.isFavorite(track);
            fav.setText(favorite ? "♥" : "♡");
            fav.setContentDescription((favorite ? "Удалить из избранного: " : "В избранное: ") + track.title);
            fav.setTextColor(favorite ? Color.rgb(180, 76, 72) : ACCENT);
            fav.setOnClickListener(v -> toggleFavorite(track));
            return row;
        }
    }
}
