/*
 * Keeps a waypoint-route navigation template, lets a menu edit it and copies it onto the held
 * navigation profile item. Editors read an EditorSnapshot carrying configRevision and send it back
 * with applyEditorDraft; a matching revision lets the draft replace the template, then the block
 * saves, syncs and reconciles the held item. Each server tick samples an AFN receiver for the
 * frequency addressed by the two probe items, and captureAfnChannel turns an accepted sample into
 * a channel whose signature authorizes it for the next apply. Saved data that fails to load is
 * kept raw, re-saved unchanged and puts the block in the INVALID state, which blocks editing and
 * binding.
 */
package ace.flight.block;

import ace.flight.compat.afn.AfnFrequencyAddress;
import ace.flight.compat.afn.AfnVariableReceiveStatus;
import ace.flight.compat.afn.AfnVariableReceiverSession;
import ace.flight.compat.afn.AfnVariableSample;
import ace.flight.compat.firecontrol.FireControlMapCompat;
import ace.flight.item.NavigationProfileItem;
import ace.flight.navigation.FcMapSource;
import ace.flight.navigation.NavigationFcMapRouteResolver;
import ace.flight.navigation.NavigationProfileCodec;
import ace.flight.navigation.NavigationProfileDefinition;
import ace.flight.navigation.NavigationProfileDraft;
import ace.flight.platform.PlatformHooks;

import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public final class NavigationProfileBuilderBlockEntity extends NavigationProfileHolderBlockEntity implements MenuProvider {

    /**
     * NBT keys for server-side save data only; client packets carry none of these fields.
     */
    private static final String TAG_TEMPLATE_DEFINITION = "templateDefinition";
    private static final String TAG_CONFIG_REVISION = "navigationProfileBuilderConfigRevision";
    private static final String TAG_AFN_PROBE_ITEMS = "afnProbeItems";
    private static final String TAG_AFN_PROBE_REVISION = "afnProbeRevision";

    /**
     * Only ever holds a waypoint-route definition: read rejects other kinds and apply always
     * builds a waypoint route. Null with no rejected tags means EMPTY.
     */
    @Nullable
    private NavigationProfileDefinition templateDefinition;
    /**
     * Raw saved template that could not be decoded; write puts it back unchanged so it is not
     * lost, and configurationState reports INVALID while it is set.
     */
    @Nullable
    private Tag rejectedTemplateTag;
    /**
     * Raw saved config revision that was not a non-negative long; handled like
     * rejectedTemplateTag.
     */
    @Nullable
    private Tag rejectedConfigRevisionTag;
    /**
     * Optimistic concurrency counter: callers pass back the value they last saw, and every
     * accepted change adds one. Apply and bind refuse at Long.MAX_VALUE rather than overflow.
     */
    private long configRevision;
    /**
     * Map source the template's fc-map waypoints are resolved against; checked by
     * NavigationFcMapRouteResolver.authorized before applying or reconciling.
     */
    @Nullable
    private FcMapSource fcMapSource;
    /**
     * Slot 0 and slot 1 are passed together to captureAfnFrequencyAddress to form the probed
     * frequency.
     */
    private final SimpleContainer afnProbeItems = new SimpleContainer(2);
    /**
     * Set during read so loading items does not bump the probe revision or close the session
     * through the listener.
     */
    private boolean loadingAfnProbe;
    /**
     * Bumped on every probe item change and wrapped to 0 after Integer.MAX_VALUE; capture only
     * works when the caller's value matches.
     */
    private int afnProbeRevision;
    @Nullable
    private AfnVariableReceiverSession afnProbeSession;
    private AfnVariableSample afnProbeSample = AfnVariableSample.status(AfnVariableReceiveStatus.WAITING_FOR_PAYLOAD);
    /**
     * Frequency and kind signatures captured since the last accepted apply; together with the
     * current template's channels they are the only channels a draft may use.
     */
    private final Set<AfnChannelSignature> authorizedAfnChannels = new HashSet<>();

    public NavigationProfileBuilderBlockEntity(BlockPos position, BlockState state) {
        super(PlatformHooks.NAVIGATION_PROFILE_BUILDER_BE_TYPE, position, state);
        // Any change to the probe slots resets the probe through onAfnProbeItemsChanged.
        this.afnProbeItems.addListener(container -> onAfnProbeItemsChanged());
    }


    public enum ConfigurationState { EMPTY, CONFIGURED, INVALID }

    public enum ApplyStatus { APPLIED, STALE, INVALID, NOT_READY }

    public enum ReconcileResult { WRITTEN, ALREADY_CURRENT, NO_TEMPLATE, NO_PROFILE, INVALID_PROFILE, NOT_READY }

    /**
     * The compact constructor enforces that captured is true exactly when channel is non-null, and
     * reason is never null.
     */
    public record CaptureAfnChannelResult(
            boolean captured,
            @Nullable NavigationProfileDefinition.AfnChannel channel,
            String reason
    ) {
        public CaptureAfnChannelResult {
            Objects.requireNonNull(reason, "reason");
            if (captured != (channel != null)) {
                throw new IllegalArgumentException("afn_capture_result_state_mismatch");
            }
        }

        public static CaptureAfnChannelResult captured(NavigationProfileDefinition.AfnChannel channel) {
            return new CaptureAfnChannelResult(
                    true,
                    Objects.requireNonNull(channel, "channel"),
                    "captured");
        }

        public static CaptureAfnChannelResult failed(String reason) {
            return new CaptureAfnChannelResult(false, null, reason);
        }
    }

    /**
     * The four-argument form also allows a null fcMapSource; configRevision must be non-negative.
     */
    public record EditorSnapshot(
            ConfigurationState state,
            long configRevision,
            NavigationProfileDraft draft,
            @Nullable FcMapSource fcMapSource
    ) {
        public EditorSnapshot(ConfigurationState state,
                              long configRevision,
                              NavigationProfileDraft draft) {
            this(state, configRevision, draft, null);
        }

        public EditorSnapshot {
            Objects.requireNonNull(state, "state");
            if (configRevision < 0L) {
                throw new IllegalArgumentException("negative_config_revision");
            }
            Objects.requireNonNull(draft, "draft");
        }
    }

    /**
     * changed is true only when the template was actually replaced and the revision bumped.
     */
    public record ApplyResult(ApplyStatus status, EditorSnapshot snapshot, boolean changed) {
        public ApplyResult {
            Objects.requireNonNull(status, "status");
            Objects.requireNonNull(snapshot, "snapshot");
        }
    }

    /**
     * The draft comes from the template only when CONFIGURED; EMPTY and INVALID both show the
     * default draft.
     */
    public EditorSnapshot getEditorSnapshot() {
        ConfigurationState state = configurationState();
        NavigationProfileDraft draft = state == ConfigurationState.CONFIGURED
                ? NavigationProfileDraft.fromWaypointRoute(templateDefinition.waypointRoute())
                : NavigationProfileDraft.defaultDraft();
        return new EditorSnapshot(state, configRevision, draft, fcMapSource);
    }

    /**
     * Checks run in order: thread, invalid state, revision sign, staleness, then draft. For
     * example, with configRevision 3 an editor sending 2 gets STALE with the current snapshot so
     * it can reload.
     */
    public ApplyResult applyEditorDraft(long expectedConfigRevision, NavigationProfileDraft draft) {
        EditorSnapshot before = getEditorSnapshot();
        if (!isServerMainThread()) {
            return new ApplyResult(ApplyStatus.NOT_READY, before, false);
        }
        if (before.state() == ConfigurationState.INVALID) {
            return new ApplyResult(ApplyStatus.INVALID, before, false);
        }
        if (expectedConfigRevision < 0L) {
            return new ApplyResult(ApplyStatus.INVALID, before, false);
        }
        if (expectedConfigRevision != configRevision) {
            return new ApplyResult(ApplyStatus.STALE, before, false);
        }
        if (draft == null) {
            return new ApplyResult(ApplyStatus.INVALID, before, false);
        }

        // The draft is turned into a route for the current dimension; any RuntimeException from
        // conversion or the authorization checks counts as INVALID.
        NavigationProfileDefinition.WaypointRoute candidateRoute;
        try {
            candidateRoute = draft.toWaypointRoute(Objects.requireNonNull(level).dimension().location());
            if (!afnChannelsAuthorized(candidateRoute)) {
                return new ApplyResult(ApplyStatus.INVALID, before, false);
            }
            if (!NavigationFcMapRouteResolver.authorized(candidateRoute, fcMapSource)) {
                return new ApplyResult(ApplyStatus.INVALID, before, false);
            }
        } catch (RuntimeException invalidDraft) {
            return new ApplyResult(ApplyStatus.INVALID, before, false);
        }

        // Resubmitting the current route reports APPLIED without bumping the revision or
        // resyncing.
        NavigationProfileDefinition current = templateDefinition;
        if (current != null && current.waypointRoute().equals(candidateRoute)) {
            return new ApplyResult(ApplyStatus.APPLIED, before, false);
        }
        // Both revisions are about to be incremented, so their maximums are refused here instead
        // of wrapping negative.
        if (configRevision == Long.MAX_VALUE) {
            return new ApplyResult(ApplyStatus.INVALID, before, false);
        }
        if (current != null && current.definitionRevision() == Long.MAX_VALUE) {
            return new ApplyResult(ApplyStatus.INVALID, before, false);
        }

        NavigationProfileDefinition next;
        try {
            // A first apply starts a fresh document at revision 0; later applies keep the document
            // id and add one, e.g. revision 4 becomes 5.
            next = current == null
                    ? NavigationProfileDefinition.createWaypointRoute(UUID.randomUUID(), 0L, candidateRoute)
                    : NavigationProfileDefinition.createWaypointRoute(
                    current.documentId(), current.definitionRevision() + 1L, candidateRoute);
        } catch (RuntimeException invalidDefinition) {
            return new ApplyResult(ApplyStatus.INVALID, before, false);
        }

        templateDefinition = next;
        // Captures authorize only one successful apply; channels kept in the new template stay
        // allowed through afnChannelsAuthorized.
        authorizedAfnChannels.clear();
        rejectedTemplateTag = null;
        rejectedConfigRevisionTag = null;
        // The revision bump makes any other open editor's snapshot stale; the held profile is then
        // rewritten from the new template.
        configRevision++;
        setChanged();
        sendData();
        reconcileHeldProfile();
        return new ApplyResult(ApplyStatus.APPLIED, getEditorSnapshot(), true);
    }

        /**
         * A new non-null source must be available in this level. If the template uses the fc map,
         * its route is rebound to the new source under a new definition revision; passing null
         * only clears the source and leaves the route as it is.
         */
        public boolean bindFcMapSource(@Nullable FcMapSource source) {
            if (!isServerMainThread()
                    || configRevision == Long.MAX_VALUE
                    || configurationState() == ConfigurationState.INVALID) return false;
            if (source != null && !FireControlMapCompat.isAvailable((ServerLevel) level, source)) {
                return false;
            }
            // Rebinding the same source succeeds without a revision bump.
            if (Objects.equals(source, fcMapSource)) return true;
            if (templateDefinition != null && source != null
                    && NavigationFcMapRouteResolver.usesFcMap(templateDefinition.waypointRoute())) {
                if (templateDefinition.definitionRevision() == Long.MAX_VALUE) return false;
                templateDefinition = NavigationProfileDefinition.createWaypointRoute(
                        templateDefinition.documentId(),
                        templateDefinition.definitionRevision() + 1L,
                        NavigationFcMapRouteResolver.rebind(templateDefinition.waypointRoute(), source));
            }
            this.fcMapSource = source;
            configRevision++;
            setChanged();
            sendData();
            reconcileHeldProfile();
            return true;
        }

    public long getConfigRevision() { return configRevision; }

    public SimpleContainer getAfnProbeItems() { return afnProbeItems; }

    public int getAfnProbeRevision() { return afnProbeRevision; }

    public AfnVariableSample getAfnProbeSample() { return afnProbeSample; }

    /**
     * The probe revision check ties a capture to the probe items the caller saw; any item change
     * in between makes it stale_afn_probe.
     */
    public CaptureAfnChannelResult captureAfnChannel(int expectedProbeRevision, String channelName) {
        if (!isServerMainThread() || expectedProbeRevision != afnProbeRevision) {
            return CaptureAfnChannelResult.failed("stale_afn_probe");
        }
        // The name is compared after stripping, so surrounding spaces do not get past this check.
        if (channelName != null && channelName.strip().equals("fcmap")) {
            return CaptureAfnChannelResult.failed("invalid_afn_channel_name");
        }
        AfnVariableSample sample = afnProbeSample;
        if (!sample.accepted()) {
            // A sample that is not accepted yields a reason built from its status, e.g.
            // WAITING_FOR_PAYLOAD gives afn_probe_waiting_for_payload.
            return CaptureAfnChannelResult.failed("afn_probe_" + sample.status().name().toLowerCase(Locale.ROOT));
        }
        try {
            // SCALAR and POSE statuses map to their own kinds; every other accepted status is
            // taken as XYZ.
            NavigationProfileDefinition.AfnValueKind kind = sample.status() == AfnVariableReceiveStatus.SCALAR
                    ? NavigationProfileDefinition.AfnValueKind.SCALAR
                    : sample.status() == AfnVariableReceiveStatus.POSE
                    ? NavigationProfileDefinition.AfnValueKind.POSE
                    : NavigationProfileDefinition.AfnValueKind.XYZ;
            NavigationProfileDefinition.AfnChannel channel = new NavigationProfileDefinition.AfnChannel(
                    channelName,
                    PlatformHooks.captureAfnFrequencyAddress(
                            (ServerLevel) level,
                            afnProbeItems.getItem(0),
                            afnProbeItems.getItem(1)),
                    kind);
            // Only frequency and kind are recorded, not the name, so the draft may label the
            // captured channel differently.
            authorizedAfnChannels.add(AfnChannelSignature.of(channel));
            return CaptureAfnChannelResult.captured(channel);
        } catch (RuntimeException invalid) {
            return CaptureAfnChannelResult.failed("invalid_afn_channel_name");
        }
    }

    @Nullable
    public NavigationProfileDefinition getTemplateDefinition() { return templateDefinition; }


    /**
     * Runs on the server main thread only: sample the probe, then keep the held item in line with
     * the template, before the base tick.
     */
    @Override
    public void tick() {
        if (isServerMainThread()) {
            tickAfnProbe();
            reconcileHeldProfile();
        }
        super.tick();
    }

    @Override
    protected void onProfileSlotMutated() {
        if (isServerMainThread()) reconcileHeldProfile();
    }

    /**
     * Writes the template onto the held profile item unless it already matches. A profile whose
     * stored data is INVALID is left alone rather than overwritten.
     */
    public ReconcileResult reconcileHeldProfile() {
        if (!isServerMainThread()) return ReconcileResult.NOT_READY;
        NavigationProfileDefinition template = templateDefinition;
        if (configurationState() != ConfigurationState.CONFIGURED || template == null) {
            return ReconcileResult.NO_TEMPLATE;
        }
        // A template whose fc-map waypoints cannot be resolved against the bound source is not
        // written out.
        if (!NavigationFcMapRouteResolver.authorized(template.waypointRoute(), fcMapSource)) {
            return ReconcileResult.NOT_READY;
        }
        ItemStack held = getHeldItem();
        if (!NavigationProfileItem.isNavigationProfile(held)) return ReconcileResult.NO_PROFILE;
        NavigationProfileItem.ProfileReadResult existing = NavigationProfileItem.readDefinition(held);
        switch (existing.status()) {
            case NOT_PROFILE:
                return ReconcileResult.NO_PROFILE;
            case INVALID:
                return ReconcileResult.INVALID_PROFILE;
            case VALID:
                // Fingerprints decide currency, so a profile with an equal fingerprint is not
                // rewritten.
                if (existing.definition().orElseThrow().fingerprint().equals(template.fingerprint())) {
                    return ReconcileResult.ALREADY_CURRENT;
                }
                break;
            default:
                break;
        }
        // Reached for a valid profile with a different fingerprint, or any other read status.
        NavigationProfileItem.writeDefinition(held, template);
        invalidateProfileSlot();
        setChanged();
        sendData();
        return ReconcileResult.WRITTEN;
    }

    private boolean isServerMainThread() {
        // False on the client and when called from another thread, which makes every mutating
        // method refuse off-thread callers.
        return level instanceof ServerLevel serverLevel && serverLevel.getServer().isSameThread();
    }

    /**
     * The receiver session is created lazily and closed on ERROR, so the next tick opens a fresh
     * one. With AFN unavailable the sample stays at ERROR.
     */
    private void tickAfnProbe() {
        if (!(level instanceof ServerLevel serverLevel)) return;
        if (!PlatformHooks.isAfnOperational()) {
            closeAfnProbeSession();
            afnProbeSample = AfnVariableSample.status(AfnVariableReceiveStatus.ERROR);
            return;
        }
        if (afnProbeSession == null) afnProbeSession = PlatformHooks.createAfnVariableReceiverSession();
        if (afnProbeSession == null) {
            afnProbeSample = AfnVariableSample.status(AfnVariableReceiveStatus.ERROR);
            return;
        }
        afnProbeSample = afnProbeSession.sample(
                serverLevel,
                worldPosition,
                PlatformHooks.captureAfnFrequencyAddress(
                        serverLevel,
                        afnProbeItems.getItem(0),
                        afnProbeItems.getItem(1)));
        if (afnProbeSample.status() == AfnVariableReceiveStatus.ERROR) closeAfnProbeSession();
    }

    /**
     * Client copies and loads skip this; on the server any slot change resets the session and
     * sample and syncs the new probe revision.
     */
    private void onAfnProbeItemsChanged() {
        if (loadingAfnProbe || level == null || level.isClientSide) return;
        afnProbeRevision = afnProbeRevision == Integer.MAX_VALUE ? 0 : afnProbeRevision + 1;
        closeAfnProbeSession();
        afnProbeSample = AfnVariableSample.status(AfnVariableReceiveStatus.WAITING_FOR_PAYLOAD);
        setChanged();
        sendData();
    }

    /**
     * The field is cleared before closing so a close that throws still leaves no session behind;
     * its failures are swallowed so cleanup never breaks the caller.
     */
    private void closeAfnProbeSession() {
        AfnVariableReceiverSession session = afnProbeSession;
        afnProbeSession = null;
        if (session == null) return;
        try {
            session.close();
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    @Override
    public void remove() {
        // Releases the receiver session before the block entity goes away.
        closeAfnProbeSession();
        super.remove();
    }

    /**
     * A candidate passes only if every channel's frequency and kind matches a fresh capture or a
     * channel already in the current template.
     */
    private boolean afnChannelsAuthorized(NavigationProfileDefinition.WaypointRoute candidate) {
        Set<AfnChannelSignature> allowed = new HashSet<>(authorizedAfnChannels);
        NavigationProfileDefinition current = templateDefinition;
        if (current != null) {
            for (NavigationProfileDefinition.AfnChannel channel : current.waypointRoute().afnChannels()) {
                allowed.add(AfnChannelSignature.of(channel));
            }
        }
        // A channel named "fcmap" may only be kept from the current template, never newly added.
        if (candidate.afnChannels().stream().anyMatch(channel ->
                channel.name().equals("fcmap")
                && (current == null || !current.waypointRoute().afnChannels().contains(channel)))) return false;
        return candidate.afnChannels().stream()
                .map(AfnChannelSignature::of)
                .allMatch(allowed::contains);
    }

    /**
     * Equality of this record decides authorization, so two channels with the same frequency and
     * kind are interchangeable here.
     */
    private record AfnChannelSignature(
            AfnFrequencyAddress frequency,
            NavigationProfileDefinition.AfnValueKind valueKind
    ) {
        private static AfnChannelSignature of(NavigationProfileDefinition.AfnChannel channel) {
            return new AfnChannelSignature(channel.frequency(), channel.valueKind());
        }
    }


    @Override
    public Component getDisplayName() {
        // Title shown on the builder's menu screen.
        return Component.translatable("block.create_flight_control.navigation_profile_builder");
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        // The menu works on this block entity directly.
        return new NavigationProfileBuilderMenu(containerId, inventory, this);
    }


    /**
     * Client packets stop after the base data. A valid template is re-encoded; otherwise a
     * rejected raw tag is written back so a later successful load still finds it.
     */
    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        if (clientPacket) return;
        if (templateDefinition != null) {
            tag.put(TAG_TEMPLATE_DEFINITION, NavigationProfileCodec.encode(templateDefinition));
        } else if (rejectedTemplateTag != null) {
            tag.put(TAG_TEMPLATE_DEFINITION, rejectedTemplateTag.copy());
        }
        if (rejectedConfigRevisionTag != null) {
            tag.put(TAG_CONFIG_REVISION, rejectedConfigRevisionTag.copy());
        } else {
            tag.putLong(TAG_CONFIG_REVISION, configRevision);
        }
        if (fcMapSource != null) tag.put("fcMapSource", fcMapSource.save());
        // Only non-empty probe slots are saved, each tagged with its slot index as a byte.
        ListTag probeItems = new ListTag();
        for (int slot = 0; slot < afnProbeItems.getContainerSize(); slot++) {
            ItemStack stack = afnProbeItems.getItem(slot);
            if (stack.isEmpty()) continue;
            CompoundTag entry = new CompoundTag();
            entry.putByte("Slot", (byte) slot);
            probeItems.add(stack.save(registries, entry));
        }
        tag.put(TAG_AFN_PROBE_ITEMS, probeItems);
        tag.putInt(TAG_AFN_PROBE_REVISION, afnProbeRevision);
    }

    /**
     * Client packets stop after the base data. On the server all template, revision, authorization
     * and session state is reset before loading, so nothing from before the load survives.
     */
    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        if (clientPacket) return;
        fcMapSource = null;
        if (tag.contains("fcMapSource", Tag.TAG_COMPOUND)) {
            try {
                // A source that fails to load is dropped and leaves the block unbound.
                fcMapSource = FcMapSource.load(tag.getCompound("fcMapSource"));
            } catch (RuntimeException ignored) {
            }
        }
        templateDefinition = null;
        rejectedTemplateTag = null;
        rejectedConfigRevisionTag = null;
        configRevision = 0L;
        authorizedAfnChannels.clear();
        closeAfnProbeSession();
        loadingAfnProbe = true;
        try {
            afnProbeItems.removeAllItems();
            if (tag.contains(TAG_AFN_PROBE_ITEMS, Tag.TAG_LIST)) {
                ListTag probeItems = tag.getList(TAG_AFN_PROBE_ITEMS, Tag.TAG_COMPOUND);
                for (int index = 0; index < probeItems.size(); index++) {
                    CompoundTag entry = probeItems.getCompound(index);
                    // The slot byte is read unsigned; entries without one fall back to their list
                    // index, and indexes beyond the two slots are ignored.
                    int target = entry.contains("Slot", Tag.TAG_BYTE) ? entry.getByte("Slot") & 255 : index;
                    if (target < afnProbeItems.getContainerSize()) {
                        ItemStack.parse(registries, entry).ifPresent(stack -> afnProbeItems.setItem(target, stack));
                    }
                }
                // Each probe slot is forced to a count of one, e.g. a stack of 3 becomes 1.
                for (int slot = 0; slot < afnProbeItems.getContainerSize(); slot++) {
                    ItemStack stack = afnProbeItems.getItem(slot);
                    if (!stack.isEmpty() && stack.getCount() != 1) {
                        afnProbeItems.setItem(slot, stack.copyWithCount(1));
                    }
                }
            }
            // A missing or negative saved probe revision starts at 0.
            afnProbeRevision = tag.contains(TAG_AFN_PROBE_REVISION, Tag.TAG_INT)
                    ? Math.max(0, tag.getInt(TAG_AFN_PROBE_REVISION))
                    : 0;
        } finally {
            loadingAfnProbe = false;
        }
        afnProbeSample = AfnVariableSample.status(AfnVariableReceiveStatus.WAITING_FOR_PAYLOAD);
        Tag rawRevision = tag.get(TAG_CONFIG_REVISION);
        if (rawRevision != null) {
            // Only a non-negative long is accepted; any other tag under this key is kept raw and
            // marks the block INVALID.
            if (tag.contains(TAG_CONFIG_REVISION, Tag.TAG_LONG) && tag.getLong(TAG_CONFIG_REVISION) >= 0L) {
                configRevision = tag.getLong(TAG_CONFIG_REVISION);
            } else {
                rejectedConfigRevisionTag = rawRevision.copy();
            }
        }
        Tag raw = tag.get(TAG_TEMPLATE_DEFINITION);
        if (raw == null) return;
        // The template must be a compound that decodes to a waypoint route; anything else is kept
        // raw as rejected.
        if (!(raw instanceof CompoundTag templateTag)) {
            rejectedTemplateTag = raw.copy();
            return;
        }
        NavigationProfileCodec.DecodeResult decoded = NavigationProfileCodec.decode(templateTag.copy());
        if (!decoded.valid()) {
            rejectedTemplateTag = raw.copy();
            return;
        }
        NavigationProfileDefinition decodedDefinition = decoded.definition().orElseThrow();
        if (!decodedDefinition.isWaypointRoute()) {
            rejectedTemplateTag = raw.copy();
            return;
        }
        templateDefinition = decodedDefinition;
    }

    /**
     * Either rejected tag takes priority, so a valid template with a bad saved revision still
     * reads as INVALID.
     */
    private ConfigurationState configurationState() {
        if (rejectedTemplateTag != null || rejectedConfigRevisionTag != null) return ConfigurationState.INVALID;
        return templateDefinition == null ? ConfigurationState.EMPTY : ConfigurationState.CONFIGURED;
    }
}
