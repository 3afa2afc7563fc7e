package com.eldarix.sonoscope.ui.i18n

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import java.util.Locale

val EnStrings = AppStrings(
    "Measure", "RTA", "Tools", "Cancel", "Save", "Saved", "Delete", "Close", "Guide",
    "← Tools", "SonoScope needs the microphone to hear what your speaker plays.", "Allow microphone",
    "Frequency Response", "Measure a speaker's frequency response and view it as a chart.", "Mode",
    "Self test", "Passive", "File",
    "This phone plays a 20 Hz – 20 kHz sweep through its speaker and records it with the mic. Most accurate — includes distortion and waterfall analysis.",
    "Nothing is played. The mic records while another device plays pink noise or a sweep through the speaker under test.",
    "Analyze the spectrum of a pre-recorded audio file (any content: music, noise, a sweep of any length or range).",
    "How to measure", "Find a quiet room.",
    "Point the phone's microphone at the speaker, 30–100 cm away.",
    "Set media volume to a comfortable, clearly audible level (~70%).",
    "Hold the phone still during the sweep.", "Sweep length", "Output level", "Start measurement",
    "Start recording", "Analyze file", "Allow microphone to start", "Record duration", "Source signal",
    "Pink noise / sweep", "White noise", "Unknown (as-is)", "Choose file", "No file selected",
    "Preparing…", "Playing sweep…", "Recording…", "Analyzing…", "Decoding file…",
    "Keep the phone still and the room quiet.",
    "Keep the source playing steadily until recording finishes.", "Measurement failed",
    "Relative dB · drag on the chart to read values · double-tap to clear", "Smoothing", "Raw",
    "Flatness", "200 Hz – 10 kHz", "Bass −10 dB", "Treble −10 dB", "low extension",
    "high extension", "Harmonic distortion (THD)",
    "Estimated from the sweep's 2nd + 3rd harmonics · experimental", "Waterfall (decay)",
    "Response at increasing delays after the impulse · ridges that persist toward the back reveal resonances",
    "Measure again", "Adjust settings", "Save measurement", "Saved to Manage", "Name", "Export", "CSV",
    "PNG", "Recording (WAV)", "The microphone clipped. Lower the volume or output level and measure again.",
    "Very low recording level. Raise the volume or move the phone closer, then measure again.", "Speaker",
    "Mic calibration applied", "Measured", "Real-Time Analyzer",
    "Live 1/3-octave spectrum of the microphone input.",
    "dBFS · relative level (mic uncalibrated) · orange line = peak hold",
    "Noise source (through speaker)", "Off", "Pink noise", "White noise", "Level",
    "Pink noise through the speaker should look roughly flat here — dips and peaks hint at resonances and room modes.",
    "Averaging", "Fast", "Slow", "Tone Generator",
    "Play a sine tone or noise to hunt for rattles, buzz, and resonances.", "Sine", "Pink", "White", "Play",
    "Stop",
    "Keep the volume moderate — continuous tones can damage speakers (and ears) at high volume.",
    "Sweep", "Start", "End", "Measurements management",
    "Measurements grouped by device under test — select up to three to compare.",
    "No saved measurements yet.\nRun a measurement and tap Save.",
    "1/6-octave smoothed · drag to read values", "Delete measurement?", "will be removed permanently.",
    "Tools", "Generators, meters, and app configuration.", "Sine, pink or white noise with level control",
    "SPL Meter", "Sound level with A/C/Z weighting, Leq and max", "Stereo Test",
    "Left/right balance and relative polarity check", "Mic Calibration",
    "Import a mic calibration file (Dayton iMM-6, UMIK, REW)", "Settings", "Language, theme, and about",
    "Sound pressure level from the microphone.", "Weighting", "Leq (avg)", "Max", "Reset",
    "Calibration offset",
    "Adjust until the reading matches a reference SPL meter. Without calibration, values are relative only.",
    "Phone mics are not calibrated for absolute SPL — treat readings as approximate.",
    "Left/right balance and polarity.",
    "Principle: a short sweep plays left then right; both are deconvolved into impulse responses to compare level (balance) and sign (relative polarity). " +
        "Requirements: phone centered between the speakers, quiet room, adequate volume, hold still. Results can be off when placement is very off-center, the room is reverberant, " +
        "or the speaker's own DSP/crossover shifts phase — see Help (?) for details; repeat runs are averaged.",
    "Run test", "Test again", "Balance", "Left channel louder by", "Right channel louder by",
    "Channels are balanced", "Polarity", "Matched", "Inverted!",
    "Low confidence — reduce room noise, raise the volume, and try again.",
    "Correct the phone/external mic's own response.", "No calibration file loaded.",
    "Import calibration file", "Replace file", "Remove", "Apply calibration to measurements", "points",
    "range", "Sens factor", "Could not parse the file. Expecting text lines of \"frequency gain_dB\".",
    "Supports the standard text format used by Dayton iMM-6, miniDSP UMIK, and REW .cal/.frd files: " +
        "comment/header lines, then \"frequency  gain_dB\" pairs. Plug-in mics like the iMM-6 are used automatically when connected via the headset jack.",
    "Assistant", "AI Assistant",
    "Chat about your setup — each conversation can link to a device under test and its measurements.",
    "New conversation", "No conversations yet.\nStart one and describe your speaker setup.",
    "No AI provider configured. Add an API key to start chatting.", "Configure AI provider", "Provider",
    "Base URL", "Model", "API key", "Send", "Thinking…", "Attach measurement", "Attached",
    "Attach measurements to this conversation",
    "No saved measurements. Run a measurement and save it first.", "Rename conversation", "Rename device",
    "Conversation name", "Delete conversation?",
    "The conversation will be removed. Measurements stay in the Manage tab.", "Request failed", "Chat",
    "Rename", "messages", "SonoScope VIP", "SonoScope VIP account", "Signed in as",
    "VIP · all features", "SVIP · features + AI",
    "All features unlocked · the AI assistant needs SVIP",
    "Upgrade to SVIP: redeem an SVIP code below to unlock the AI assistant.",
    "Lifetime VIP · all features",
    "All features unlocked forever · redeem an AI top-up pack below to use the AI assistant.",
    "LIFETIME", "TRIAL", "FREE", "Free account", "Free trial · full features", "Trial ends",
    "Membership until", "This month", "Today", "Top-up balance", "Email", "Password", "Log in", "Recover",
    "Email code", "Send code", "Code sent to your email (valid 15 min).", "New password", "Reset password",
    "Register", "Log out", "Redeem code", "Redeem", "Code redeemed successfully.",
    "Sign in to your SonoScope account to use the built-in AI (no API key needed).",
    "Daily AI quota reached. Upgrade to SVIP or try again tomorrow.", "Sign-in failed", "Manage", "Me",
    "Me", "Account, settings, and mic calibration.", "Account & VIP", "Sign in, membership, redeem codes",
    "Tool", "Sign in on the Me tab to use the built-in AI (or set your own API key here).",
    "Describe your system to get started",
    "Tell the AI about your setup so it can give specific advice. The more it knows, the better — it will ask follow-up questions.",
    "Helpful things to mention",
    "How many ways and driver sizes (e.g. 2-way bookshelf, 6.5\" + 1\" tweeter)\nPassive or active crossover, and any DSP (PEQ / delay / DRC)\nAmplifier and enclosure (sealed / ported, volume)\nRoom size and where the speakers and you sit\nWhat you want to improve, or your preferred sound",
    "Tip: tap the 📎 above to attach a saved measurement so the AI can read your actual curve.",
    "Tip: run a measurement first, then attach it here (📎) so the AI can read your actual curve.",
    "Device (optional)", "None", "New device name", "Create", "App configuration.", "Language", "System",
    "Theme", "System", "Light", "Dark", "About",
    "SonoScope measures loudspeakers using the phone's speaker and microphone: exponential-sweep frequency response with THD and waterfall, real-time analyzer, SPL meter, stereo test, and tone generator. Measurements are relative unless a mic calibration is applied.",
    "Version",
    "WHAT THIS DOES\nMeasures how evenly a speaker reproduces frequencies from 20 Hz to 20 kHz and draws the response curve.\n\n" +
        "THE THREE MODES\n" +
        "• Self test — this phone plays a logarithmic sweep and records it simultaneously. Use it when the speaker under test is this phone or anything this phone can play through (Bluetooth/USB/AUX). Only this mode also gives THD and the waterfall chart.\n" +
        "• Passive — the phone only listens. Play pink noise (best) or a long sweep from any other source through the speaker, choose the matching \"Source signal\" option, and record. Use when the phone cannot play through the device under test.\n" +
        "• File — analyze an audio file recorded earlier (any content or length). If the file is a recording of pink noise or a sweep, pick that as the source signal so the curve is compensated correctly; for music pick \"Unknown\".\n\n" +
        "SETUP TIPS\n" +
        "• Quiet room; mic 30–100 cm from the speaker pointing at it; ~70% volume.\n" +
        "• Longer sweeps / recordings improve accuracy in noisy rooms.\n" +
        "• Closer = more speaker, farther = more room influence.\n\n" +
        "READING THE RESULT\n" +
        "• The curve is relative: 0 dB is the average of 500 Hz–2 kHz. Flatter is better; ±3 dB over 200 Hz–10 kHz is very good for small speakers.\n" +
        "• Bass/Treble extension: where output falls 10 dB below midband.\n" +
        "• Smoothing: 1/6 octave is a good default; Raw shows room comb-filtering detail.\n" +
        "• THD: lower is better; under 1% is good, rising THD at low frequencies shows the driver's limits.\n" +
        "• Waterfall: each line is the response a little later in time. Ridges that persist toward the back are resonances that keep ringing.\n" +
        "• Export: CSV (data), PNG (chart image), WAV (the raw mic recording, e.g. for REW).\n\n" +
        "THE DIAGNOSTICS LINE\n" +
        "• Link latency — how long the sweep took to travel through the playback chain and back; Bluetooth buffering routinely adds hundreds of ms. Timing only, not a quality problem.\n" +
        "• Clock drift (ppm) — how far the playback and recording clocks disagree, in parts per million. Bluetooth resampling often shows thousands of ppm; it is measured and compensated, not a fault.\n" +
        "• SNR — how far the sweep stood above the room's noise floor; higher means a more trustworthy curve.\n" +
        "• \"N sweeps\" — how many back-to-back sweeps were averaged.\n" +
        "• \"50/60 Hz hum\" — mains interference detected in the room's silence; see the note card on the result.",
    "WHAT THIS DOES\nShows the live spectrum of whatever the microphone hears, folded into 31 standard 1/3-octave bands.\n\n" +
        "HOW TO USE\n" +
        "• Enable the built-in pink noise source and point the mic at the speaker: a perfect system would show a flat line. Peaks and dips reveal speaker resonances and room modes.\n" +
        "• Move the phone around the room while playing pink noise to hear/see how bass changes near walls and corners.\n" +
        "• Fast averaging follows changes quickly; Slow gives a stable readout for tuning.\n" +
        "• The orange line is peak hold; levels are dBFS (relative, mic uncalibrated).\n\n" +
        "HUM BADGE\n" +
        "A red \"50/60 Hz hum\" badge means the microphone is picking up mains interference — the local grid frequency (50 Hz in most regions, 60 Hz in the Americas) leaking in through chargers, ground loops or cabling, not a sound from the speaker. Tap the badge for details; unplugging chargers usually clears it.",
    "WHAT THIS DOES\nPlays test signals through the speaker.\n\n" +
        "HOW TO USE\n" +
        "• Sine: sweep the slider slowly and listen for buzzing or rattling — a resonating cabinet or loose part will sound out at specific frequencies. Presets jump to common test tones.\n" +
        "• Low frequencies (< 60 Hz) test port tuning and cabinet strength; high tones test your hearing limits as much as the tweeter's.\n" +
        "• Pink/white noise are useful as external sources for the RTA or a passive measurement on another phone.\n" +
        "• Start quiet. Continuous tones concentrate power at one frequency and can overheat tweeters at high volume.",
    "WHAT THIS DOES\nShows sound pressure level computed from the microphone.\n\n" +
        "READING IT\n" +
        "• A-weighting matches human loudness perception (used for noise regulations); C is nearly flat and better for music/bass; Z is unweighted.\n" +
        "• Leq is the running average since reset; Max is the loudest moment.\n\n" +
        "CALIBRATION\n" +
        "Phone microphones differ, so absolute values need calibration: play a steady noise, compare with a real SPL meter (or a calibrated app), and adjust the offset until the numbers match. Without this, use readings only for comparisons.",
    "WHAT THIS DOES\nChecks a stereo setup: whether left and right play at equal level, and whether one speaker is wired with swapped +/− (inverted polarity), which ruins the stereo image and cancels bass.\n\n" +
        "HOW IT WORKS\n" +
        "A short sweep plays on the left channel, then the right. The mic recording is deconvolved into two impulse responses (IRs) at a known spacing, so device latency cancels out. Channel energy gives the balance; polarity is judged two ways — the sign of each IR's main peak, and the sign of the L/R cross-correlation peak — and the two indicators are reconciled into one verdict with a confidence score. Multiple runs are combined by a confidence-weighted vote.\n\n" +
        "REQUIREMENTS\n" +
        "• Phone centered between the two speakers (as equal a distance as possible), held still.\n" +
        "• Quiet room, media volume high enough to be clearly audible (~70%).\n" +
        "• Longer sweeps and more repeats improve reliability in difficult rooms.\n\n" +
        "WHY RESULTS CAN BE WRONG\n" +
        "• Strongly off-center placement: very different path lengths and room paths decorrelate the two IRs.\n" +
        "• Reverberant or noisy rooms: reflections blur the IR peaks and lower confidence.\n" +
        "• The speaker itself shifts phase: Bluetooth/DSP speakers may process channels differently, and some crossover designs intentionally invert one driver — the test then reports a real acoustic inversion that is not a wiring error.\n" +
        "• Mismatched L/R speakers (different models/positions) reduce IR similarity.\n\n" +
        "READING IT\n" +
        "• Balance within ±1.5 dB is fine; more suggests level mismatch or off-center placement.\n" +
        "• Polarity \"Inverted\" with good confidence means one speaker's + and − wires are likely swapped — swap them at one speaker only and re-test.\n" +
        "• Low confidence: re-run centered, raise the volume, use a longer sweep and 3–5 repeats before trusting the verdict.",
    "WHAT THIS DOES\nStores saved measurements in folders — one folder per device under test (each speaker you measure) — and compares them.\n\n" +
        "HOW TO USE\n" +
        "• Create a device folder per speaker; when saving over Bluetooth the connected device's name is suggested automatically.\n" +
        "• Tick up to three measurements to overlay their curves — compare speakers, placements, or EQ settings.\n" +
        "• Use the move icon to file a measurement under another device; deleting a device moves its measurements to Ungrouped.\n" +
        "• All curves are shown 1/6-octave smoothed; drag on the chart to read exact values.\n" +
        "• Curves are relative (each normalized to its own midband), so compare shapes, not absolute level.",
    "WHY CALIBRATE\nEvery microphone colors the sound slightly. A calibration file lists the mic's own deviation at each frequency so measurements can subtract it — most important above 10 kHz and below 50 Hz.\n\n" +
        "SUPPORTED FILES\n" +
        "The standard text format used by Dayton iMM-6 (download yours by serial number from Dayton Audio), miniDSP UMIK-1/2, and REW .cal/.frd files. Lines look like \"1000.0  -0.3\". Header lines (e.g. \"Sens Factor…\") are detected automatically.\n\n" +
        "USING AN EXTERNAL MIC\n" +
        "Plug-in measurement mics such as the iMM-6 connect via the headset jack and are used automatically by Android. Import that mic's file here and enable \"Apply calibration\".",
    "WHAT THIS DOES\nA tuning consultant powered by an AI model of your choice. Describe your system (drivers, amps, DSP, room) in a conversation, attach measurements from the Manage tab, and the AI analyzes the actual curves. Conversations can be linked to a device under test to keep things organized.\n\n" +
        "SETUP\n" +
        "Tap the gear icon and enter an API key for OpenAI, DeepSeek, Claude (Anthropic) or Gemini — or any OpenAI-compatible endpoint by editing the base URL. Keys are stored only on this device and sent only to the provider you configure.\n\n" +
        "HOW TO USE\n" +
        "• Start a conversation and describe the setup in your own words. The AI will ask clarifying questions before giving advice — answer them for better results.\n" +
        "• Use the paper-clip to attach saved measurements; their response/THD data is sent with every message so the AI can reference real numbers.\n" +
        "• It can advise on crossover points and phase alignment for multi-way systems, response and DSP tuning (PEQ, DRC, delay, bass enhancement), voicing/target curves, enclosure tweaks, and placement/room treatment.\n\n" +
        "NOTES\n" +
        "Measurement data uses relative dB. AI advice can be wrong — change one thing at a time and re-measure to verify.",
    ExtStrings(
        "Ungrouped", "items", "Move to device", "Delete device?",
        "Measurements move to Ungrouped.", "No measurements for this device yet.",
        "Tap a name for details · tick to compare curves.", "Edit message", "Regenerate",
        "Messages after this one will be removed and the edited message re-sent.", "Copy", "Plans",
        "Buy in the app — checkout opens in a secure in-app tab, then applies to your account.", "Buy",
        "View plans", "/year", "/quarter", "/month", "one-time", "one year",
        WizardStrings(
            "System setup wizard",
            "Answer a few quick questions so the AI knows your system. Every step can be left blank, and the free-text field lets you add detail.",
            "Skip — just chat", "Back", "Next", "Custom / details", "Review & send",
            "Here is my system configuration (from the setup wizard):",
            "Please build an understanding of my system from this. If anything is unclear or you need more information, ask me before giving recommendations.",
            "Send to AI", "(not filled in)",
            listOf(
                WizardQuestion(
                    "Crossover ways",
                    listOf("Full-range (single driver)", "2-way", "3-way", "4-way or more"),
                    "Driver sizes/models, e.g. 6.5\" woofer + 1\" tweeter",
                ),
                WizardQuestion(
                    "Crossover implementation",
                    listOf("Single capacitor", "Passive crossover network", "Active DSP crossover", "None"),
                    "Network or DSP model, e.g. ADAU1701 board",
                ),
                WizardQuestion("Intended crossover point(s)", emptyList(), "e.g. 3.2 kHz, or 500 Hz / 3 kHz"),
                WizardQuestion(
                    "Channel count",
                    listOf("Mono", "Stereo 2.0", "2.1", "5.1", "7.1"),
                    "Other, e.g. 4.0, bridged",
                ),
                WizardQuestion("Amplifier & power", emptyList(), "e.g. TPA3116 2×50 W, ~30 W in use at 8 Ω"),
                WizardQuestion(
                    "Enclosure material & volume",
                    listOf("MDF", "Solid wood / plywood", "Plastic", "Metal", "3D printed"),
                    "Net volume & wall thickness, e.g. 8 L / 15 mm",
                ),
                WizardQuestion(
                    "Bass loading",
                    listOf("Sealed", "Bass-reflex port", "Passive radiator", "Open baffle"),
                    "Port/PR size & tuning, e.g. φ50×120 mm tuned to 45 Hz",
                ),
                WizardQuestion(
                    "Placement",
                    listOf("Desktop near-field", "Bookshelf / stand", "Floor-standing", "In/against wall", "Car"),
                    "L/R spacing & distance to wall (skip for mono)",
                ),
                WizardQuestion(
                    "Typical listening distance",
                    listOf("<1 m (near-field)", "1–2 m", "2–3 m", ">3 m"),
                    "Exact distance, e.g. 2.4 m",
                ),
                WizardQuestion(
                    "Listening environment",
                    listOf(
                        "Open room", "Small room", "Well damped (soft furnishing)",
                        "Reflective (bare walls/tiles)", "Outdoors / open",
                    ),
                    "Room size, e.g. 4×5×2.8 m",
                ),
            ),
        ),
        "Export summary",
        "PDF report", "Long image (PNG)", "Markdown text", "The AI is writing the summary…", "Save file",
        "Share", "Appendix · Measurement data",
        "Made with SonoScope — measure & tune your speakers with a phone", "Speaker tuning summary",
        "Media volume", "The phone's volume-key setting — this is what sets the actual playback loudness.",
        "Repeats (averaged)", "Generating the summary makes one AI request and uses your AI quota.", "Advanced",
        "Measurement signal level (dBFS)",
        "Digital headroom of the sweep/stereo test signals. Keep -6 dB unless a high-sensitivity input clips — loudness is still set by the media volume.",
        "Check media volume before measuring", "Media volume is low",
        "Media volume is at %1\$d%% — the recording may be too quiet for a reliable measurement. Around 70%% is recommended.",
        "Set 70% & start", "Start anyway", "Microphone input was interrupted — measurement aborted.",
        "Measurement interrupted by another app's audio.",
        "Audio is routing over Bluetooth — high latency can truncate the measurement. Wired or built-in speaker output is recommended.",
        "Microphone unavailable", "Couldn't verify level (no probe signal) — measuring anyway.",
        "Still clipping after lowering volume — results may be distorted.", "Input clipping",
        "%d Hz hum ⓘ", "Mains hum", "Input clipping",
        "The microphone signal hit full scale and was flattened at the top. Everything derived from a clipped capture — spectrum, SPL, distortion — reads wrong, because clipping itself creates harmonics that were never in the sound.\n\n" +
            "Usually the sound is simply too loud for the microphone: lower the playback volume or move the phone farther away. Phone microphones also engage their own protection near full scale, so keep normal peaks a comfortable margin below the ceiling.",
        "Mains hum", "Grid frequency", "Auto (50/60)", "Live hum badge (RTA)",
        "Locking the grid frequency halves the chance of a sustained bass note near the other frequency being mistaken for hum. " +
            "The badge toggle only affects the live indicator — hum handling during measurements is set per measurement in the pipeline panel.",
        "A narrow spike at %d Hz (and its multiples) is mains hum: the alternating-current frequency of the local power grid leaking into the audio chain. " +
            "The number depends on where you are — 50 Hz in most of the world including China and Europe, 60 Hz in the Americas and parts of Japan — so it is electrical interference, not a sound the speaker makes.\n\n" +
            "Common sources: a phone or laptop charger plugged in while measuring, a ground loop between powered speakers and the source, audio cables running alongside power cables, or an unshielded input left dangling.\n\n" +
            "To hunt it down, remove suspects one at a time — unplug chargers, try another outlet or USB port, separate audio from power cabling — and watch whether the spike disappears.\n\n" +
            "Me → Settings can lock detection to your local grid frequency, or turn this badge off.",
        "Input overload — reading invalid",
        "A clipped or too-quiet capture makes the balance/polarity verdict unreliable. Fix the level and retry, or test anyway.",
        "Input level looks off — adjust the volume so the reading is usable; the walk keeps going.",
        "Background AI",
        "An AI reply already keeps the connection alive while it streams. Exempting the app from battery optimization keeps aggressive power managers from killing it mid-answer when the app is in the background.",
        "Allow background", "Exempted (not optimized)", "Restricted (may be killed)",
        "This month's AI allowance is used up, and your top-up balance is empty. Redeem a top-up pack, or wait for the 1st.",
        "Free AI quota used up. Sign in or upgrade to keep chatting.",
        "Too many requests — please wait a moment and try again.",
        "The AI service had a problem. Please try again.",
        "The reply was cut off before it finished. Please retry.",
        "This account has been suspended. Contact support if you think this is a mistake.",
        "Your sign-in has expired. Please sign in again.", "Sign in again", "Wrong email or password.",
        "This email is already registered.", "Wrong or expired verification code.",
        "Password must be at least 6 characters.", "That doesn't look like a valid email address.",
        "No account with this email.", "A code was just sent — wait a minute before requesting another.",
        "Daily verification-code limit reached. Try again tomorrow.",
        "Disposable email addresses are not supported.",
        "Offline — showing your last synced membership status.", "Unlock with VIP",
        "Frequency response stays free. VIP unlocks THD, waterfall, music-mode measurement, phase/RT60 analysis, the MMM room-EQ wizard, distortion-aware auto-EQ, exports and mic calibration.",
        "Speaker Tuning Report", "Test code", "Restored your unsaved measurement.",
        "Attached measurement names and data are sent to the AI provider.", "[Attachments updated: added %s]",
        "WHAT THIS IS\nYour SonoScope account: sign in with the same email on any phone and your membership follows you.\n\n" +
            "TIERS\nNew accounts get a 7-day full-feature trial. VIP unlocks all measurement features. " +
            "SVIP adds 200 cloud AI messages per month (no API key needed). Hero is a lifetime VIP that can buy AI top-up packs.\n\n" +
            "AI MESSAGES — TWO SEPARATE POOLS\n" +
            "1. Monthly allowance (SVIP only) — 200 messages per calendar month, per product. It resets on the 1st and unused messages do NOT carry over.\n" +
            "2. Top-up balance (加量包, ¥3 / 100 messages) — messages you bought. It NEVER expires and never resets: one message spent, one off the balance. It is shared across all Example Studio products, not tied to one.\n\n" +
            "SPENDING ORDER\n" +
            "The monthly allowance is always spent first; your top-up balance is only touched once that allowance is gone. So a pack you paid for is " +
            "never burned while included messages are still available — and anything left over stays yours indefinitely.\n" +
            "VIP without SVIP has no monthly allowance, so its AI messages come from the top-up balance only. " +
            "A daily cap, when set, limits both pools on top of this.\n\n" +
            "ACTIVATION CODES\n" +
            "Get codes via WeChat 13000000000 or at plans.example, then redeem them below. Redeemed time extends whatever you already have.",
        "Music",
        "Plays an audio file you pick (music works) through the speaker while recording with the mic, then computes the transfer function with coherence. VIP feature.",
        "Playing & recording…",
        "Dimmed curve segments: low coherence — the stimulus had little energy there, read with care",
        "Large parts of the band had low coherence. Use a fuller-spectrum track (or pink noise) and reduce background noise.",
        "Phase & acoustics", "Excess phase",
        "Phase after removing bulk delay · wrapped to ±180°", "Group delay",
        "−dφ/dω, smoothed · peaks reveal resonances and crossover misalignment",
        "Reverb time (RT60)",
        "Broadband Schroeder integration (%s extrapolated) · approximate in-room value",
        "Decay range insufficient for a reliable RT60 estimate.",
        "Auto-calibrated from the mic calibration file's sensitivity — adjust the slider to override.",
        "Auto EQ",
        "Suggested parametric peaking filters toward a flat target · apply in your DSP or EQ APO and re-measure",
        "Downward tilt target (house curve)", "Copy", "Copied", "Predicted",
        "Response is already within ±1.5 dB of the target — no filters needed.",
        "Tip: a second phone running SonoScope's Tone Generator (sweep or pink noise) makes a handy source (dual-device mode).",
        "Tip: this generator can be the source for a passive measurement on another SonoScope device (dual-device mode).",
        "Measuring device latency…",
        "Bluetooth output detected — link delay is measured and compensated automatically. If results look off, prefer wired or the built-in speaker.",
        "Link latency", "clock drift",
        "The recording still ended before the decay finished, even after an extended retry — results may be truncated. Move the phone closer, raise the volume, or use a wired/built-in output.",
        "Linked device", "Create device \"%s\"",
        MicStrings(
            "Recording with", "No microphone", "in use", "Built-in microphone",
            "USB microphone", "Headset microphone", "Bluetooth microphone", "External microphone",
            "Bottom microphone", "Top microphone", "Back microphone", "Front microphone", "Built-in microphone %d",
            "Change", "Choose microphone", "Automatic", "Automatic (%s)", "pinned",
            "Your phone has several built-in mics — the bottom one usually faces the speaker best. Automatic follows Android's own choice, which prefers anything you plug in.",
            "Calibration applied: %s",
            "%s is connected, but Android is recording from another microphone. Reconnect it, or close any app still holding it.",
            "%s connected but not used",
            "External mic detected — import its calibration file (Tool ▸ Mic Calibration) for accurate levels.",
            "The calibration is being applied to the built-in mic. If it belongs to an external mic, switch it off in Tool ▸ Mic Calibration.",
            "Also connected: %s", "Mic: %s",
        ),
        OutputStrings(
            "Playing to", "No output", "Phone speaker", "Wired output",
            "USB output", "Bluetooth speaker", "HDMI output", "External output", "Choose playback output",
            "This is the speaker being measured. Automatic follows Android's choice, which prefers a connected Bluetooth or wired device over the phone's own speaker.",
        ),
        CalLibStrings(
            "Calibration files", "No calibration files imported yet.",
            "Import another file", "Active", "Use this file", "Active automatically — bound to %s",
            "Waiting for %s", "Bind to mic", "Bind to microphone", "Not bound (never applies)",
            "Bind a file to the microphone it was measured on: it then switches itself on whenever that mic is recording, and stays off for every other one. A file that is not bound never applies — a correction curve describes one specific microphone, and an unbound file cannot say which.",
            "Bound to %s", "not connected", "Rename", "Rename calibration", "Delete calibration",
            "Delete \"%s\"? This cannot be undone.",
            "No calibration applies to the current mic — measurements run uncalibrated.",
        ),
        RefCalStrings(
            "Calibrate from a reference mic",
            "Measure a calibrated mic and one of this phone's mics in the same spot, and keep the difference as a calibration file for the phone mic.",
            "Calibrate a mic from a reference",
            "Have a calibrated mic? Use it once to calibrate this phone's mic, then leave it at home.",
            "This needs two microphones connected: a calibrated reference and the one to calibrate. Plug in your measurement mic first.",
            "None of the connected microphones has a calibration bound to it, so there is nothing to measure against. Import a calibration file and bind it to the microphone it describes first — an unbound file cannot be a reference, because nothing says which microphone it belongs to.",
            "SonoScope plays pink noise through the speaker you choose below, at the same level for both captures. Place that speaker so it stays put — the phone moves between steps, the speaker must not. Keep the room quiet and do not change the volume between captures.",
            "Play the test signal through",
            "Pick an external speaker. The phone moves between the two captures, so its own speaker would move the sound source with it and the comparison would be meaningless.",
            "Reference microphone (the calibrated one)", "Microphone to calibrate",
            "No calibration file applies to the reference mic. The result will only capture the difference between the two mics, inheriting whatever error the reference has.",
            "Start", "Step 1 — reference mic",
            "Hold %s at the measurement spot, pointed at the source, and keep it still. Remember the exact spot — step 2 has to match it.",
            "Step 2 — mic to calibrate",
            "Now put %s at exactly the same spot, in the same orientation, with the source still playing.",
            "Capture", "Capturing — hold still…", "Derived calibration",
            "Largest deviation: ±%.1f dB. A phone mic typically deviates 3–10 dB at the frequency extremes; a much flatter curve usually means the two captures were not in the same spot.",
            "Sensitivity carried over from the reference: %.2f dB — the SPL meter will read absolute levels with this mic.",
            "%s (from %s)", "Save and bind to this mic", "Measure again",
            "Saved as \"%s\" and bound to that mic — it now switches on by itself whenever that mic records.",
            "Why two steps instead of recording both mics at once: two mics can never sit at the same point, and a few centimetres of separation already invalidates the comparison above a couple of kHz. A steady noise source makes the two captures equivalent, so taking them one after the other is the accurate way, not a compromise.",
            "Android routed the capture to a different mic than the one selected, so the result would describe the wrong mic. Try unplugging and reconnecting, or close any app holding the mic.",
            "Almost no signal was captured. Turn the source up, or move closer.",
            "The input clipped. Turn the source down, or move further away.",
            "The two captures differ far too much to be the same sound field — the mic probably moved, the source changed, or something covered a mic port. Measure again.",
        ),
        PipelineStrings(
            "Measurement pipeline",
            "Probe → Level → Sweep → Average → Denoise → Smooth → Gate", "All auto",
            "Auto", "On", "Off",
            "This stage is a VIP feature. The rest of the pipeline keeps working — unlock VIP to enable it.",
            "Input is clipping",
            "The test pulse overloaded the microphone — results would be distorted. Lower the volume and try again.",
            "Signal is weak",
            "The test signal is only %d dB above the room noise. Raise the volume or quiet the room for a reliable curve — the sweep rejects distortion but not background noise.",
            "Level check",
            "Probe signal-to-noise ratio: %d dB. 20 dB or more is enough for a reliable measurement.",
            "Volume −15% & retry", "Volume +15% & retry", "Measure anyway", "Continue",
            "The recording level is very low — turn up the source, or move the phone closer, for a usable measurement.",
            "File analysis needs no live capture pipeline.", "Auto (%d s)", "Sweep %1\$d/%2\$d", "SNR", "%d sweeps",
            "%d Hz hum",
            "%d Hz mains hum detected in the room — interference at the local grid frequency (50 Hz in most regions, 60 Hz in the Americas), typically from a charger or a ground loop, not from the speaker. Its energy is excluded from the distortion estimate; unplugging chargers or separating audio from power cables usually removes it.",
            " (cached)",
            "This device's latency changed since it was cached — the cache has been refreshed. If the curve looks off, measure again.",
            StageText(
                "Latency probe",
                "Measures your output's delay with a short test pulse before the sweep — Bluetooth speakers add anywhere from 100 to 400+ ms, and this makes sure the recording window fits your device exactly. Turn it off to use a fixed extra recording tail instead (the legacy behavior).",
            ),
            StageText(
                "Level check",
                "Before the sweep, the probe recording is checked: clipping means the volume is too high, and a low signal-to-noise ratio means room noise would bury the measurement — Auto warns you and offers a one-tap volume fix instead of wasting a run. On always shows the level report first; Off skips the checks. Theory: the sweep method rejects distortion but not steady background noise, so the room sets your noise floor (Müller & Massarani, AES 2001).",
            ),
            StageText(
                "Sweep length",
                "Decides how long the test sweep lasts. Auto picks 1, 2 or 5 seconds from the measured room noise — quiet rooms get the quick sweep, noisy rooms the long one. Each doubling of sweep length gains about 3 dB of signal-to-noise (Müller & Massarani, AES 2001).",
            ),
            StageText(
                "Averaging",
                "Runs up to three sweeps back to back and averages their curves — random room noise cancels out while the speaker's real response stays. Auto stops after two sweeps once the last two curves agree within 0.8 dB; On always runs three; Off measures once.",
            ),
            StageText(
                "Hum removal",
                "Listens to the silence before the sweep for mains hum — narrow peaks at 50/60 Hz and their harmonics that chargers and household wiring leak into the recording. When hum is found it is flagged in the result and its noise power is subtracted from the distortion estimate (power subtraction, floored at zero), so THD reflects the speaker rather than the room. On always subtracts the noise floor; Off never does.",
            ),
            StageText(
                "Smoothing",
                "Auto smooths each part of the curve by its data quality: clean bands keep fine 1/12-octave detail while noisy bands are smoothed to 1/3 octave, blending smoothly in between. Sweep measurements judge quality by each band's signal-to-noise ratio; music mode uses coherence (Bendat & Piersol statistics; coherence-weighted practice as in Smaart). The fixed 1/12–1/3 options remain available for full manual control.",
            ),
            StageText(
                "Reflection gating",
                "Sound bouncing off walls, ceiling and desk arrives a few milliseconds after the direct sound and adds comb-filter ripple to your curve — much of the wiggle you see is the room, not the speaker. Gating keeps only the first instants of the impulse response, cutting the measurement off just before the first strong reflection, so the result is close to how the speaker alone would measure in a reflection-free room (time-selective free-field simulation, Struck & Temme, AES 1992). The catch: a short gate cannot resolve bass — a 6 ms gate is only valid above roughly 170 Hz, so below that the normal in-room curve is blended back in. Auto finds the first reflection by itself and shows a toggle chip on the result; On makes the gated view the default; Off skips the computation.",
            ),
        ),
        "Anechoic-like", "Gated view · valid ≥ %1\$d Hz · %2\$.1f ms gate",
        "Keeps only the sound that arrived straight from the speaker and discards everything that bounced off the walls, floor and ceiling — roughly what you would measure in an anechoic chamber. Use it to judge the speaker itself; turn it off to hear what the room does to it. It cannot work at low frequencies: those wavelengths are longer than the gap before the first reflection, which is what the \"valid above\" figure means.",
        "Unlock with SVIP",
        "SVIP adds the built-in AI assistant: it reads your measurements, explains what the curves mean and writes up a tuning report. Every measurement tool, including the MMM room-EQ wizard and distortion-aware Auto-EQ, is already included in VIP. See the plans at plans.example.",
        "THD-aware", "boost capped: high distortion", "below speaker's bass limit",
        "No boosts below %d Hz — the speaker rolls off naturally there, and EQ can't create output the driver can't make.",
        "VIP: distortion-aware limits", "Room EQ (MMM)",
        "Walk the mic around the listening area for a room-correction EQ of the whole area.",
        "WHAT THIS DOES\nBuilds a room-correction EQ from a moving-microphone measurement (MMM): pink noise plays through your speaker while you slowly move the phone around the listening area, and the app averages the spectrum over space. Tools like REW and WiiM use the same technique.\n\n" +
            "WHY MOVE THE MIC\n" +
            "A single-point measurement captures the room's dips and peaks at that exact spot — correcting them can make every other seat worse (deep dips are position-dependent and can't be EQ'd up anyway). Spatial averaging smooths those local effects out, so the correction helps the whole listening area instead of one sweet spot.\n\n" +
            "HOW TO USE — 3 TAPS\n" +
            "1. Start: pink noise begins playing through the current output (works over Bluetooth).\n" +
            "2. Walk: move the phone slowly (~10 cm per second) in big loops around where your head normally is — vary height and position for 20–45 seconds. It stops by itself at 45 s.\n" +
            "3. Done: you get the averaged in-room curve against a gently tilted target and a ready-to-use parametric EQ list (copy or export as EQ APO).\n\n" +
            "TIPS\n" +
            "• Keep the mic uncovered and away from your body; don't talk.\n" +
            "• The tilted target (house curve) sounds natural in rooms — a perfectly flat in-room response usually sounds thin.\n" +
            "• Apply the EQ in your DSP/player, then re-run to verify.",
        "Step %d of 3",
        "Pink noise will play through the current output device. Slowly move the phone around your listening area while it plays — the app averages the sound over space and suggests a room EQ for the whole area, not just one spot.",
        "Start noise & measure",
        "Move the phone slowly (~10 cm/s) in big loops around the listening area — vary height too. Auto-stops at 45 s.",
        "%1\$d s / %2\$d s", "Done — get my EQ",
        "Spatially averaged in-room response vs. a gently tilted target · the EQ below optimizes the whole listening area, not one sweet spot",
        "Average (in-room)", "Current",
        "Faint line: what the microphone hears at the spot it is in right now — it jumps around, because every position in a room measures differently. Solid line: the running average over everywhere you have walked so far. That average is the response of the room as a listening area rather than of one chair, and it is what the correction is built from. Keep walking until the solid line stops moving.",
        "Faint line: the room average you just measured. Solid line: what it should look like after the EQ below is applied. The correction only pulls peaks down and gently lifts shallow dips — a deep null is the room cancelling itself at that spot and no amount of boost can fill it, so it is deliberately left alone.",
        "Room EQ", "Current measurement (unsaved)", "Unsaved measurement",
        "Using your current unsaved measurement. Save it in Measure to keep it.",
        "Drop on a device to move it there.", "Conversations", "Discuss with AI",
        "Starts with the setup guide — this measurement is attached automatically.",
        "I've attached my new measurement \"%s\" to this chat — please analyze it.", "Confirm password",
        "The two passwords don't match.", "At least 6 characters.", "Show password", "Hide password",
        "Resend in %ds", "The code is valid for 15 minutes.",
        "Setting a new password signs out your other devices.", "Change password",
        "We'll email a verification code to your account address.",
        "Password changed. Your other devices have been signed out.", "Nickname",
        "1–24 characters, no '@'. Shown instead of your email.", "Save", "Nickname saved.",
        "Nickname must be 1–24 characters and must not contain '@'.",
        "Never expires · spent only after the monthly allowance runs out.",
        "Resets on the 1st · unused messages don't carry over.", "Resets at midnight (UTC+8).",
        UpdateStrings(
            "New version %s", "Size",
            "This version is no longer supported — please update to continue.", "Update now", "Later",
            "Continue in background", "Cancel", "Downloading…", "Verifying package…",
            "Download complete. Tap Install to finish.", "Install",
            "Package verification failed. Please download again.",
            "Download failed — check your connection and retry.", "Download paused.", "Retry", "Close",
            "Check for updates", "Checking…", "You're on the latest version.", "Could not check for updates.",
            "Version %s available", "Download", "Resume download", "Resuming update download…",
            "Allow installs from SonoScope",
            "To install the update, Android needs you to allow SonoScope to install apps. Tap Open settings, enable the switch, then come back and try again.",
            "Open settings", "What's new in this version",
        ),
    ),
)

val ZhStrings = AppStrings(
    "\u6d4b\u91cf", "\u5b9e\u65f6\u9891\u8c31", "\u5de5\u5177", "\u53d6\u6d88",
    "\u4fdd\u5b58", "\u5df2\u4fdd\u5b58", "\u5220\u9664", "\u5173\u95ed", "\u4f7f\u7528\u6307\u5357",
    "\u2190 \u5de5\u5177",
    "\u9700\u8981\u9ea6\u514b\u98ce\u6743\u9650\u624d\u80fd\u91c7\u96c6\u626c\u58f0\u5668\u53d1\u51fa\u7684\u58f0\u97f3\u3002",
    "\u5141\u8bb8\u4f7f\u7528\u9ea6\u514b\u98ce", "\u9891\u7387\u54cd\u5e94",
    "\u6d4b\u91cf\u626c\u58f0\u5668\u7684\u9891\u7387\u54cd\u5e94\u5e76\u7ed8\u5236\u9891\u54cd\u56fe\u3002",
    "\u6a21\u5f0f", "\u81ea\u6d4b", "\u88ab\u52a8", "\u6587\u4ef6",
    "\u672c\u673a\u901a\u8fc7\u626c\u58f0\u5668\u64ad\u653e 20 Hz \u2013 20 kHz \u626b\u9891\u4fe1\u53f7\u5e76\u540c\u65f6\u7528\u9ea6\u514b\u98ce\u5f55\u5236\u3002\u6700\u51c6\u786e\uff0c\u4e14\u63d0\u4f9b\u5931\u771f(THD)\u548c\u7011\u5e03\u56fe\u5206\u6790\u3002",
    "\u672c\u673a\u4e0d\u64ad\u653e\u4efb\u4f55\u58f0\u97f3\uff0c\u4ec5\u7528\u9ea6\u514b\u98ce\u5f55\u5236\u3002\u8bf7\u7528\u5176\u4ed6\u8bbe\u5907\u901a\u8fc7\u88ab\u6d4b\u626c\u58f0\u5668\u64ad\u653e\u7c89\u7ea2\u566a\u58f0\u6216\u626b\u9891\u4fe1\u53f7\u3002",
    "\u5206\u6790\u9884\u5148\u5f55\u5236\u7684\u97f3\u9891\u6587\u4ef6\u7684\u9891\u8c31\uff08\u5185\u5bb9\u4e0d\u9650\uff1a\u97f3\u4e50\u3001\u566a\u58f0\u3001\u4efb\u610f\u957f\u5ea6/\u8303\u56f4\u7684\u626b\u9891\u7b49\uff09\u3002",
    "\u6d4b\u91cf\u65b9\u6cd5", "\u9009\u62e9\u5b89\u9759\u7684\u623f\u95f4\u3002",
    "\u624b\u673a\u9ea6\u514b\u98ce\u5bf9\u51c6\u626c\u58f0\u5668\uff0c\u8ddd\u79bb 30\u2013100 \u5398\u7c73\u3002",
    "\u5a92\u4f53\u97f3\u91cf\u8c03\u81f3\u6e05\u6670\u53ef\u95fb\u7684\u9002\u4e2d\u6c34\u5e73\uff08\u7ea6 70%\uff09\u3002",
    "\u626b\u9891\u671f\u95f4\u4fdd\u6301\u624b\u673a\u9759\u6b62\u3002", "\u626b\u9891\u65f6\u957f",
    "\u8f93\u51fa\u7535\u5e73", "\u5f00\u59cb\u6d4b\u91cf", "\u5f00\u59cb\u5f55\u5236",
    "\u5206\u6790\u6587\u4ef6", "\u5141\u8bb8\u9ea6\u514b\u98ce\u540e\u5f00\u59cb",
    "\u5f55\u5236\u65f6\u957f", "\u58f0\u6e90\u4fe1\u53f7", "\u7c89\u7ea2\u566a\u58f0 / \u626b\u9891",
    "\u767d\u566a\u58f0", "\u672a\u77e5\uff08\u539f\u6837\u663e\u793a\uff09", "\u9009\u62e9\u6587\u4ef6",
    "\u672a\u9009\u62e9\u6587\u4ef6", "\u51c6\u5907\u4e2d\u2026",
    "\u6b63\u5728\u64ad\u653e\u626b\u9891\u2026", "\u6b63\u5728\u5f55\u5236\u2026",
    "\u6b63\u5728\u5206\u6790\u2026", "\u6b63\u5728\u89e3\u7801\u6587\u4ef6\u2026",
    "\u4fdd\u6301\u624b\u673a\u9759\u6b62\u3001\u73af\u5883\u5b89\u9759\u3002",
    "\u5f55\u5236\u7ed3\u675f\u524d\u8bf7\u4fdd\u6301\u58f0\u6e90\u6301\u7eed\u7a33\u5b9a\u64ad\u653e\u3002",
    "\u6d4b\u91cf\u5931\u8d25",
    "\u76f8\u5bf9 dB \u00b7 \u5728\u56fe\u4e0a\u62d6\u52a8\u53ef\u8bfb\u6570 \u00b7 \u53cc\u51fb\u6e05\u9664\u6e38\u6807",
    "\u5e73\u6ed1", "\u539f\u59cb", "\u5e73\u5766\u5ea6", "200 Hz \u2013 10 kHz",
    "\u4f4e\u9891 \u221210 dB", "\u9ad8\u9891 \u221210 dB", "\u4f4e\u9891\u5ef6\u4f38",
    "\u9ad8\u9891\u5ef6\u4f38", "\u8c10\u6ce2\u5931\u771f (THD)",
    "\u7531\u626b\u9891\u7684\u4e8c\u3001\u4e09\u6b21\u8c10\u6ce2\u4f30\u7b97 \u00b7 \u5b9e\u9a8c\u6027",
    "\u7011\u5e03\u56fe\uff08\u8870\u51cf\uff09",
    "\u8109\u51b2\u540e\u4e0d\u540c\u5ef6\u8fdf\u65f6\u523b\u7684\u54cd\u5e94 \u00b7 \u5411\u540e\u4ecd\u4e0d\u6d88\u9000\u7684\u810a\u7ebf\u4ee3\u8868\u8c10\u632f",
    "\u518d\u6b21\u6d4b\u91cf", "\u8c03\u6574\u8bbe\u7f6e", "\u4fdd\u5b58\u6d4b\u91cf",
    "\u5df2\u4fdd\u5b58\u5230\u7ba1\u7406\u9875", "\u540d\u79f0", "\u5bfc\u51fa", "CSV", "PNG",
    "\u5f55\u97f3 (WAV)",
    "\u9ea6\u514b\u98ce\u51fa\u73b0\u524a\u6ce2\u3002\u8bf7\u964d\u4f4e\u97f3\u91cf\u6216\u8f93\u51fa\u7535\u5e73\u540e\u91cd\u65b0\u6d4b\u91cf\u3002",
    "\u5f55\u97f3\u7535\u5e73\u8fc7\u4f4e\u3002\u8bf7\u63d0\u9ad8\u97f3\u91cf\u6216\u8ba9\u624b\u673a\u9760\u8fd1\u540e\u91cd\u65b0\u6d4b\u91cf\u3002",
    "\u626c\u58f0\u5668", "\u5df2\u5e94\u7528\u9ea6\u514b\u98ce\u6821\u51c6", "\u5b9e\u6d4b",
    "\u5b9e\u65f6\u9891\u8c31\u5206\u6790",
    "\u9ea6\u514b\u98ce\u8f93\u5165\u7684\u5b9e\u65f6 1/3 \u500d\u9891\u7a0b\u9891\u8c31\u3002",
    "dBFS \u00b7 \u76f8\u5bf9\u7535\u5e73\uff08\u9ea6\u514b\u98ce\u672a\u6821\u51c6\uff09\u00b7 \u6a59\u8272\u7ebf\u4e3a\u5cf0\u503c\u4fdd\u6301",
    "\u566a\u58f0\u6e90\uff08\u901a\u8fc7\u626c\u58f0\u5668\u64ad\u653e\uff09", "\u5173\u95ed",
    "\u7c89\u7ea2\u566a\u58f0", "\u767d\u566a\u58f0", "\u7535\u5e73",
    "\u901a\u8fc7\u626c\u58f0\u5668\u64ad\u653e\u7c89\u7ea2\u566a\u58f0\u65f6\u6b64\u56fe\u5e94\u5927\u81f4\u5e73\u5766\u2014\u2014\u5cf0\u8c37\u63d0\u793a\u8c10\u632f\u548c\u623f\u95f4\u9a7b\u6ce2\u3002",
    "\u5e73\u5747", "\u5feb", "\u6162", "\u4fe1\u53f7\u53d1\u751f\u5668",
    "\u64ad\u653e\u6b63\u5f26\u6216\u566a\u58f0\u4fe1\u53f7\uff0c\u7528\u4e8e\u6392\u67e5\u5f02\u54cd\u3001\u8702\u9e23\u4e0e\u8c10\u632f\u3002",
    "\u6b63\u5f26", "\u7c89\u7ea2", "\u767d\u566a", "\u64ad\u653e", "\u505c\u6b62",
    "\u8bf7\u4fdd\u6301\u9002\u4e2d\u97f3\u91cf\u2014\u2014\u9ad8\u97f3\u91cf\u8fde\u7eed\u5355\u97f3\u53ef\u80fd\u635f\u574f\u626c\u58f0\u5668\uff08\u548c\u542c\u529b\uff09\u3002",
    "\u626b\u9891", "\u8d77\u59cb\u9891\u7387", "\u7ed3\u675f\u9891\u7387", "\u6d4b\u91cf\u7ba1\u7406",
    "\u6309\u88ab\u6d4b\u8bbe\u5907\u5206\u7ec4\u7684\u6d4b\u91cf\u2014\u2014\u6700\u591a\u9009\u62e9\u4e09\u6761\u8fdb\u884c\u5bf9\u6bd4\u3002",
    "\u8fd8\u6ca1\u6709\u4fdd\u5b58\u7684\u6d4b\u91cf\u3002\n\u5b8c\u6210\u4e00\u6b21\u6d4b\u91cf\u540e\u70b9\u51fb\u201c\u4fdd\u5b58\u201d\u3002",
    "1/6 \u500d\u9891\u7a0b\u5e73\u6ed1 \u00b7 \u62d6\u52a8\u8bfb\u6570", "\u5220\u9664\u6d4b\u91cf\uff1f",
    "\u5c06\u88ab\u6c38\u4e45\u5220\u9664\u3002", "\u5de5\u5177",
    "\u4fe1\u53f7\u53d1\u751f\u3001\u58f0\u7ea7\u8ba1\u4e0e\u5e94\u7528\u8bbe\u7f6e\u3002",
    "\u6b63\u5f26 / \u7c89\u7ea2 / \u767d\u566a\u58f0\uff0c\u53ef\u8c03\u7535\u5e73", "\u58f0\u7ea7\u8ba1",
    "A/C/Z \u8ba1\u6743\u58f0\u538b\u7ea7\uff0c\u542b Leq \u4e0e\u6700\u5927\u503c",
    "\u7acb\u4f53\u58f0\u6d4b\u8bd5",
    "\u5de6\u53f3\u5e73\u8861\u4e0e\u76f8\u4f4d\uff08\u6781\u6027\uff09\u68c0\u6d4b",
    "\u9ea6\u514b\u98ce\u6821\u51c6",
    "\u5bfc\u5165\u6821\u51c6\u6587\u4ef6\uff08Dayton iMM-6\u3001UMIK\u3001REW\uff09", "\u8bbe\u7f6e",
    "\u8bed\u8a00\u3001\u4e3b\u9898\u4e0e\u5173\u4e8e",
    "\u7531\u9ea6\u514b\u98ce\u8ba1\u7b97\u7684\u58f0\u538b\u7ea7\u3002", "\u8ba1\u6743",
    "Leq\uff08\u5e73\u5747\uff09", "\u6700\u5927", "\u590d\u4f4d", "\u6821\u51c6\u504f\u79fb",
    "\u5bf9\u7167\u6807\u51c6\u58f0\u7ea7\u8ba1\u8c03\u6574\u504f\u79fb\uff0c\u4f7f\u8bfb\u6570\u4e00\u81f4\u3002\u672a\u6821\u51c6\u65f6\u6570\u503c\u4ec5\u4f9b\u76f8\u5bf9\u6bd4\u8f83\u3002",
    "\u624b\u673a\u9ea6\u514b\u98ce\u672a\u7ecf\u7edd\u5bf9\u58f0\u538b\u6821\u51c6\u2014\u2014\u8bfb\u6570\u4ec5\u4f9b\u53c2\u8003\u3002",
    "\u5de6\u53f3\u58f0\u9053\u5e73\u8861\u4e0e\u6781\u6027\u3002",
    "\u539f\u7406\uff1a\u5148\u540e\u4ece\u5de6\u3001\u53f3\u58f0\u9053\u64ad\u653e\u77ed\u626b\u9891\uff0c\u53cd\u5377\u79ef\u6210\u4e24\u6761\u8109\u51b2\u54cd\u5e94\uff0c\u6bd4\u8f83\u5176\u80fd\u91cf\uff08\u5e73\u8861\uff09\u4e0e\u7b26\u53f7\uff08\u76f8\u5bf9\u6781\u6027\uff09\u3002\u8981\u6c42\uff1a\u624b\u673a\u653e\u4e24\u7bb1\u6b63\u4e2d\u95f4\u3001\u73af\u5883\u5b89\u9759\u3001\u97f3\u91cf\u9002\u4e2d\u3001\u4fdd\u6301\u4e0d\u52a8\u3002\u6446\u4f4d\u4e25\u91cd\u504f\u4fa7\u3001\u6df7\u54cd\u5f3a\u6216\u97f3\u7bb1\u81ea\u5e26 DSP/\u5206\u9891\u5668\u76f8\u4f4d\u5904\u7406\u65f6\u7ed3\u679c\u53ef\u80fd\u4e0d\u51c6\u2014\u2014\u8be6\u89c1\u5e2e\u52a9\uff08?\uff09\uff1b\u591a\u6b21\u6d4b\u91cf\u4f1a\u81ea\u52a8\u5e73\u5747\u3002",
    "\u5f00\u59cb\u6d4b\u8bd5", "\u518d\u6d4b\u4e00\u6b21", "\u5e73\u8861",
    "\u5de6\u58f0\u9053\u504f\u54cd", "\u53f3\u58f0\u9053\u504f\u54cd", "\u4e24\u58f0\u9053\u5e73\u8861",
    "\u6781\u6027", "\u4e00\u81f4", "\u53cd\u76f8\uff01",
    "\u7f6e\u4fe1\u5ea6\u4f4e\u2014\u2014\u8bf7\u964d\u4f4e\u73af\u5883\u566a\u58f0\u3001\u63d0\u9ad8\u97f3\u91cf\u540e\u91cd\u8bd5\u3002",
    "\u4fee\u6b63\u624b\u673a\u6216\u5916\u63a5\u9ea6\u514b\u98ce\u81ea\u8eab\u7684\u9891\u54cd\u3002",
    "\u5c1a\u672a\u52a0\u8f7d\u6821\u51c6\u6587\u4ef6\u3002", "\u5bfc\u5165\u6821\u51c6\u6587\u4ef6",
    "\u66f4\u6362\u6587\u4ef6", "\u79fb\u9664", "\u5728\u6d4b\u91cf\u4e2d\u5e94\u7528\u6821\u51c6",
    "\u4e2a\u6570\u636e\u70b9", "\u8303\u56f4", "\u7075\u654f\u5ea6\u56e0\u5b50",
    "\u65e0\u6cd5\u89e3\u6790\u6587\u4ef6\u3002\u9700\u8981\u201c\u9891\u7387 \u589e\u76cadB\u201d\u683c\u5f0f\u7684\u6587\u672c\u884c\u3002",
    "\u652f\u6301 Dayton iMM-6\u3001miniDSP UMIK \u4e0e REW .cal/.frd \u901a\u7528\u7684\u6587\u672c\u683c\u5f0f\uff1a\u6ce8\u91ca/\u8868\u5934\u884c\u4e4b\u540e\u4e3a\u201c\u9891\u7387  \u589e\u76cadB\u201d\u6570\u636e\u5bf9\u3002iMM-6 \u7b49\u8033\u673a\u5b54\u5916\u63a5\u9ea6\u514b\u98ce\u63d2\u5165\u540e\u4f1a\u88ab\u7cfb\u7edf\u81ea\u52a8\u4f7f\u7528\u3002",
    "AI \u52a9\u624b", "AI \u52a9\u624b",
    "\u4e0e AI \u8ba8\u8bba\u4f60\u7684\u7cfb\u7edf\u2014\u2014\u6bcf\u4e2a\u5bf9\u8bdd\u53ef\u5173\u8054\u88ab\u6d4b\u8bbe\u5907\u5e76\u6302\u8f7d\u6d4b\u91cf\u6570\u636e\u3002",
    "\u65b0\u5efa\u5bf9\u8bdd",
    "\u8fd8\u6ca1\u6709\u5bf9\u8bdd\u3002\n\u65b0\u5efa\u4e00\u4e2a\u5e76\u63cf\u8ff0\u4f60\u7684\u97f3\u54cd\u7cfb\u7edf\u5427\u3002",
    "\u5c1a\u672a\u914d\u7f6e AI \u670d\u52a1\u3002\u8bf7\u5148\u586b\u5199 API \u5bc6\u94a5\u3002",
    "\u914d\u7f6e AI \u670d\u52a1", "\u670d\u52a1\u5546", "\u63a5\u53e3\u5730\u5740 (Base URL)",
    "\u6a21\u578b", "API \u5bc6\u94a5", "\u53d1\u9001", "\u601d\u8003\u4e2d\u2026",
    "\u6302\u8f7d\u6d4b\u91cf\u6570\u636e", "\u5df2\u6302\u8f7d",
    "\u9009\u62e9\u6302\u8f7d\u5230\u6b64\u5bf9\u8bdd\u7684\u6d4b\u91cf",
    "\u6ca1\u6709\u5df2\u4fdd\u5b58\u7684\u6d4b\u91cf\u3002\u8bf7\u5148\u5b8c\u6210\u5e76\u4fdd\u5b58\u4e00\u6b21\u6d4b\u91cf\u3002",
    "\u91cd\u547d\u540d\u5bf9\u8bdd", "\u91cd\u547d\u540d\u8bbe\u5907", "\u5bf9\u8bdd\u540d\u79f0",
    "\u5220\u9664\u5bf9\u8bdd\uff1f",
    "\u5bf9\u8bdd\u8bb0\u5f55\u5c06\u88ab\u5220\u9664\uff0c\u6d4b\u91cf\u6570\u636e\u4ecd\u4fdd\u7559\u5728\u300c\u7ba1\u7406\u300d\u9875\u4e2d\u3002",
    "\u8bf7\u6c42\u5931\u8d25", "\u5bf9\u8bdd", "\u91cd\u547d\u540d", "\u6761\u6d88\u606f",
    "\u58f0\u955c VIP", "\u58f0\u955c VIP \u8d26\u53f7", "\u5df2\u767b\u5f55",
    "VIP \u00b7 \u5168\u90e8\u529f\u80fd", "SVIP \u00b7 \u529f\u80fd + AI",
    "\u5df2\u89e3\u9501\u5168\u90e8\u529f\u80fd \u00b7 AI \u52a9\u624b\u9700 SVIP",
    "\u5347\u7ea7\u5230 SVIP\uff1a\u5728\u4e0b\u65b9\u5151\u6362 SVIP \u5151\u6362\u7801\u5373\u53ef\u89e3\u9501 AI \u52a9\u624b\u3002",
    "\u6c38\u4e45 VIP \u00b7 \u5168\u90e8\u529f\u80fd",
    "\u5df2\u6c38\u4e45\u89e3\u9501\u5168\u90e8\u529f\u80fd \u00b7 \u5728\u4e0b\u65b9\u5151\u6362 AI \u52a0\u91cf\u5305\u5373\u53ef\u4f7f\u7528 AI \u52a9\u624b\u3002",
    "\u6c38\u4e45", "\u8bd5\u7528", "\u514d\u8d39", "\u514d\u8d39\u8d26\u53f7",
    "\u514d\u8d39\u8bd5\u7528 \u00b7 \u5168\u90e8\u529f\u80fd", "\u8bd5\u7528\u5230\u671f",
    "\u4f1a\u5458\u5230\u671f", "\u672c\u6708", "\u4eca\u65e5", "\u52a0\u91cf\u5305\u4f59\u91cf",
    "\u90ae\u7bb1", "\u5bc6\u7801", "\u767b\u5f55", "\u627e\u56de", "\u90ae\u7bb1\u9a8c\u8bc1\u7801",
    "\u53d1\u9001\u9a8c\u8bc1\u7801",
    "\u9a8c\u8bc1\u7801\u5df2\u53d1\u9001\u5230\u90ae\u7bb1\uff0815 \u5206\u949f\u5185\u6709\u6548\uff09\u3002",
    "\u65b0\u5bc6\u7801", "\u91cd\u7f6e\u5bc6\u7801", "\u6ce8\u518c", "\u9000\u51fa\u767b\u5f55",
    "\u5151\u6362\u7801", "\u5151\u6362", "\u5151\u6362\u6210\u529f\uff0c\u5c3d\u60c5\u4f7f\u7528\uff01",
    "\u767b\u5f55\u58f0\u955c\u8d26\u53f7\u5373\u53ef\u4f7f\u7528\u5185\u7f6e AI\uff08\u65e0\u9700\u81ea\u5907 API \u5bc6\u94a5\uff09\u3002",
    "\u4eca\u65e5 AI \u989d\u5ea6\u5df2\u7528\u5b8c\u3002\u5347\u7ea7 SVIP \u6216\u660e\u5929\u518d\u8bd5\u3002",
    "\u767b\u5f55\u5931\u8d25", "\u7ba1\u7406", "\u6211\u7684", "\u6211\u7684",
    "\u8d26\u53f7\u3001\u8bbe\u7f6e\u4e0e\u9ea6\u514b\u98ce\u6821\u51c6\u3002",
    "\u8d26\u53f7\u4e0e\u4f1a\u5458", "\u767b\u5f55\u3001\u4f1a\u5458\u3001\u5151\u6362\u7801",
    "\u5de5\u5177",
    "\u5728\u201c\u6211\u7684\u201d\u9875\u767b\u5f55\u5373\u53ef\u4f7f\u7528\u5185\u7f6e AI\uff08\u4e5f\u53ef\u5728\u6b64\u586b\u5199\u81ea\u5df1\u7684 API \u5bc6\u94a5\uff09\u3002",
    "\u5148\u63cf\u8ff0\u4f60\u7684\u7cfb\u7edf\uff0c\u5f00\u59cb\u5bf9\u8bdd",
    "\u628a\u4f60\u7684\u5668\u6750\u548c\u73af\u5883\u544a\u8bc9 AI\uff0c\u5b83\u624d\u80fd\u7ed9\u51fa\u9488\u5bf9\u6027\u5efa\u8bae\u3002\u4fe1\u606f\u8d8a\u5168\u8d8a\u597d\u2014\u2014\u5b83\u4e5f\u4f1a\u4e3b\u52a8\u8ffd\u95ee\u3002",
    "\u5efa\u8bae\u63d0\u5230\u8fd9\u4e9b",
    "\u51e0\u5206\u9891\u3001\u5355\u5143\u5c3a\u5bf8\uff08\u5982 2 \u5206\u9891\u4e66\u67b6\u7bb1\uff0c6.5\" \u4f4e\u97f3 + 1\" \u9ad8\u97f3\uff09\n\u65e0\u6e90\u8fd8\u662f\u6709\u6e90\u5206\u9891\uff0c\u6709\u65e0 DSP\uff08PEQ / \u5ef6\u8fdf / DRC\uff09\n\u529f\u653e\u4e0e\u7bb1\u4f53\uff08\u5bc6\u95ed / \u5012\u76f8\uff0c\u5bb9\u79ef\uff09\n\u623f\u95f4\u5927\u5c0f\u3001\u97f3\u7bb1\u4e0e\u542c\u97f3\u4f4d\u4f4d\u7f6e\n\u60f3\u6539\u5584\u4ec0\u4e48\uff0c\u6216\u504f\u597d\u7684\u58f0\u97f3\u98ce\u683c",
    "\u63d0\u793a\uff1a\u70b9\u4e0a\u65b9 \ud83d\udcce \u6302\u8f7d\u5df2\u4fdd\u5b58\u7684\u6d4b\u91cf\uff0cAI \u5c31\u80fd\u8bfb\u53d6\u4f60\u7684\u771f\u5b9e\u66f2\u7ebf\u3002",
    "\u63d0\u793a\uff1a\u5148\u505a\u4e00\u6b21\u6d4b\u91cf\uff0c\u518d\u5728\u6b64\u7528 \ud83d\udcce \u6302\u8f7d\uff0cAI \u5c31\u80fd\u8bfb\u53d6\u4f60\u7684\u771f\u5b9e\u66f2\u7ebf\u3002",
    "\u8bbe\u5907\uff08\u53ef\u9009\uff09", "\u65e0", "\u65b0\u8bbe\u5907\u540d\u79f0", "\u521b\u5efa",
    "\u5e94\u7528\u8bbe\u7f6e\u3002", "\u8bed\u8a00 / Language", "\u8ddf\u968f\u7cfb\u7edf", "\u4e3b\u9898",
    "\u8ddf\u968f\u7cfb\u7edf", "\u6d45\u8272", "\u6df1\u8272", "\u5173\u4e8e",
    "\u58f0\u955c\u5229\u7528\u624b\u673a\u7684\u626c\u58f0\u5668\u4e0e\u9ea6\u514b\u98ce\u8fdb\u884c\u6d4b\u91cf\uff1a\u6307\u6570\u626b\u9891\u9891\u54cd\uff08\u542b THD \u4e0e\u7011\u5e03\u56fe\uff09\u3001\u5b9e\u65f6\u9891\u8c31\u3001\u58f0\u7ea7\u8ba1\u3001\u7acb\u4f53\u58f0\u6d4b\u8bd5\u4e0e\u4fe1\u53f7\u53d1\u751f\u5668\u3002\u672a\u5e94\u7528\u9ea6\u514b\u98ce\u6821\u51c6\u65f6\uff0c\u6d4b\u91cf\u7ed3\u679c\u4e3a\u76f8\u5bf9\u503c\u3002",
    "\u7248\u672c",
    "\u529f\u80fd\u8bf4\u660e\n\u6d4b\u91cf\u626c\u58f0\u5668\u5728 20 Hz \u2013 20 kHz \u5404\u9891\u7387\u7684\u8f93\u51fa\u662f\u5426\u5747\u8861\uff0c\u5e76\u7ed8\u5236\u9891\u54cd\u66f2\u7ebf\uff08\u9891\u54cd\u56fe\uff09\u3002\n\n" +
        "\u4e09\u79cd\u6a21\u5f0f\n" +
        "\u2022 \u81ea\u6d4b\u2014\u2014\u672c\u673a\u64ad\u653e\u5bf9\u6570\u626b\u9891\u5e76\u540c\u65f6\u5f55\u97f3\u3002\u9002\u7528\u4e8e\u6d4b\u672c\u673a\u6216\u4efb\u4f55\u672c\u673a\u53ef\u8f93\u51fa\u7684\u8bbe\u5907\uff08\u84dd\u7259/USB/AUX\uff09\u3002\u53ea\u6709\u6b64\u6a21\u5f0f\u63d0\u4f9b THD \u548c\u7011\u5e03\u56fe\u3002\n" +
        "\u2022 \u88ab\u52a8\u2014\u2014\u672c\u673a\u53ea\u542c\u4e0d\u653e\u3002\u7528\u5176\u4ed6\u8bbe\u5907\u901a\u8fc7\u88ab\u6d4b\u626c\u58f0\u5668\u64ad\u653e\u7c89\u7ea2\u566a\u58f0\uff08\u63a8\u8350\uff09\u6216\u957f\u626b\u9891\uff0c\u9009\u62e9\u5bf9\u5e94\u7684\u201c\u58f0\u6e90\u4fe1\u53f7\u201d\u540e\u5f55\u5236\u3002\u9002\u7528\u4e8e\u672c\u673a\u65e0\u6cd5\u5411\u88ab\u6d4b\u8bbe\u5907\u8f93\u51fa\u7684\u573a\u5408\u3002\n" +
        "\u2022 \u6587\u4ef6\u2014\u2014\u5206\u6790\u5df2\u6709\u5f55\u97f3\u6587\u4ef6\uff08\u5185\u5bb9\u3001\u957f\u5ea6\u4e0d\u9650\uff09\u3002\u82e5\u6587\u4ef6\u5f55\u7684\u662f\u7c89\u7ea2\u566a\u58f0\u6216\u626b\u9891\uff0c\u8bf7\u9009\u62e9\u5bf9\u5e94\u58f0\u6e90\u4fe1\u53f7\u4ee5\u6b63\u786e\u8865\u507f\uff1b\u97f3\u4e50\u7b49\u672a\u77e5\u5185\u5bb9\u9009\u201c\u672a\u77e5\u201d\u3002\n\n" +
        "\u6446\u4f4d\u5efa\u8bae\n" +
        "\u2022 \u623f\u95f4\u5b89\u9759\uff1b\u9ea6\u514b\u98ce\u5bf9\u51c6\u626c\u58f0\u5668\uff0c\u8ddd\u79bb 30\u2013100 \u5398\u7c73\uff1b\u97f3\u91cf\u7ea6 70%\u3002\n" +
        "\u2022 \u626b\u9891/\u5f55\u5236\u8d8a\u957f\uff0c\u6297\u566a\u80fd\u529b\u8d8a\u5f3a\uff0c\u7ed3\u679c\u8d8a\u51c6\u3002\n" +
        "\u2022 \u8ddd\u79bb\u8fd1\u4fa7\u91cd\u626c\u58f0\u5668\u672c\u8eab\uff0c\u8ddd\u79bb\u8fdc\u5219\u5305\u542b\u66f4\u591a\u623f\u95f4\u5f71\u54cd\u3002\n\n" +
        "\u8bfb\u56fe\u65b9\u6cd5\n" +
        "\u2022 \u66f2\u7ebf\u4e3a\u76f8\u5bf9\u503c\uff1a0 dB \u662f 500 Hz\u20132 kHz \u7684\u5e73\u5747\u3002\u8d8a\u5e73\u8d8a\u597d\uff1b\u5c0f\u97f3\u7bb1\u5728 200 Hz\u201310 kHz \u5185 \u00b13 dB \u5df2\u5c5e\u4f18\u79c0\u3002\n" +
        "\u2022 \u4f4e\u9891/\u9ad8\u9891\u5ef6\u4f38\uff1a\u8f93\u51fa\u6bd4\u4e2d\u9891\u4f4e 10 dB \u7684\u9891\u7387\u70b9\u3002\n" +
        "\u2022 \u5e73\u6ed1\uff1a\u9ed8\u8ba4 1/6 \u500d\u9891\u7a0b\uff1b\u201c\u539f\u59cb\u201d\u53ef\u89c1\u623f\u95f4\u68b3\u72b6\u6ee4\u6ce2\u7ec6\u8282\u3002\n" +
        "\u2022 THD\uff1a\u8d8a\u4f4e\u8d8a\u597d\uff1b1% \u4ee5\u4e0b\u826f\u597d\uff0c\u4f4e\u9891\u6bb5 THD \u4e0a\u5347\u53cd\u6620\u5355\u5143\u6781\u9650\u3002\n" +
        "\u2022 \u7011\u5e03\u56fe\uff1a\u6bcf\u6761\u7ebf\u662f\u8109\u51b2\u540e\u7a0d\u665a\u65f6\u523b\u7684\u54cd\u5e94\uff0c\u5411\u540e\u4ecd\u4e0d\u6d88\u9000\u7684\u810a\u7ebf\u662f\u6301\u7eed\u632f\u94c3\u7684\u8c10\u632f\u3002\n" +
        "\u2022 \u5bfc\u51fa\uff1aCSV\uff08\u6570\u636e\uff09\u3001PNG\uff08\u56fe\u7247\uff09\u3001WAV\uff08\u539f\u59cb\u5f55\u97f3\uff0c\u53ef\u5bfc\u5165 REW \u7b49\u8f6f\u4ef6\uff09\u3002\n\n" +
        "\u8bca\u65ad\u884c\u8bfb\u6cd5\n" +
        "\u2022 \u94fe\u8def\u5ef6\u8fdf\u2014\u2014\u626b\u9891\u7ecf\u64ad\u653e\u94fe\u8def\u5f80\u8fd4\u6240\u7528\u7684\u65f6\u95f4\uff1b\u84dd\u7259\u7f13\u51b2\u5e38\u589e\u52a0\u6570\u767e\u6beb\u79d2\u3002\u53ea\u5173\u4e4e\u65f6\u5e8f\uff0c\u4e0d\u662f\u8d28\u91cf\u95ee\u9898\u3002\n" +
        "\u2022 \u65f6\u949f\u6f02\u79fb\uff08ppm\uff09\u2014\u2014\u64ad\u653e\u4e0e\u5f55\u97f3\u65f6\u949f\u7684\u504f\u5dee\uff0c\u5355\u4f4d\u4e3a\u767e\u4e07\u5206\u4e4b\u4e00\u3002\u84dd\u7259\u91cd\u91c7\u6837\u5e38\u663e\u793a\u6570\u5343 ppm\uff1b\u5b83\u5df2\u88ab\u6d4b\u51fa\u5e76\u8865\u507f\uff0c\u4e0d\u662f\u6545\u969c\u3002\n" +
        "\u2022 \u4fe1\u566a\u6bd4\u2014\u2014\u626b\u9891\u9ad8\u51fa\u623f\u95f4\u566a\u58f0\u5e95\u7684\u5e45\u5ea6\uff1b\u8d8a\u9ad8\uff0c\u66f2\u7ebf\u8d8a\u53ef\u4fe1\u3002\n" +
        "\u2022 \u201cN \u6b21\u626b\u9891\u201d\u2014\u2014\u53c2\u4e0e\u5e73\u5747\u7684\u8fde\u7eed\u626b\u9891\u6b21\u6570\u3002\n" +
        "\u2022 \u201c50/60 Hz \u54fc\u58f0\u201d\u2014\u2014\u5728\u623f\u95f4\u9759\u9ed8\u6bb5\u68c0\u6d4b\u5230\u5e02\u7535\u5e72\u6270\uff1b\u8be6\u89c1\u7ed3\u679c\u9875\u7684\u8bf4\u660e\u5361\u3002",
    "\u529f\u80fd\u8bf4\u660e\n\u5c06\u9ea6\u514b\u98ce\u542c\u5230\u7684\u58f0\u97f3\u5b9e\u65f6\u663e\u793a\u4e3a 31 \u4e2a\u6807\u51c6 1/3 \u500d\u9891\u7a0b\u9891\u6bb5\u7684\u9891\u8c31\u3002\n\n" +
        "\u4f7f\u7528\u65b9\u6cd5\n" +
        "\u2022 \u5f00\u542f\u5185\u7f6e\u7c89\u7ea2\u566a\u58f0\u5e76\u5c06\u9ea6\u514b\u98ce\u5bf9\u51c6\u626c\u58f0\u5668\uff1a\u7406\u60f3\u7cfb\u7edf\u5e94\u663e\u793a\u4e3a\u5e73\u7ebf\uff0c\u5cf0\u8c37\u63ed\u793a\u626c\u58f0\u5668\u8c10\u632f\u4e0e\u623f\u95f4\u9a7b\u6ce2\u3002\n" +
        "\u2022 \u64ad\u653e\u7c89\u7ea2\u566a\u58f0\u65f6\u624b\u6301\u624b\u673a\u5728\u623f\u95f4\u5185\u79fb\u52a8\uff0c\u53ef\u89c2\u5bdf\u4f4e\u9891\u5728\u5899\u89d2\u3001\u5899\u8fb9\u7684\u53d8\u5316\u3002\n" +
        "\u2022 \u201c\u5feb\u201d\u5e73\u5747\u54cd\u5e94\u8fc5\u901f\uff1b\u201c\u6162\u201d\u8bfb\u6570\u7a33\u5b9a\uff0c\u9002\u5408\u8c03\u97f3\u3002\n" +
        "\u2022 \u6a59\u8272\u7ebf\u4e3a\u5cf0\u503c\u4fdd\u6301\uff1b\u5355\u4f4d dBFS\uff08\u76f8\u5bf9\u503c\uff0c\u9ea6\u514b\u98ce\u672a\u6821\u51c6\uff09\u3002\n\n" +
        "\u54fc\u58f0\u5fbd\u7ae0\n" +
        "\u7ea2\u8272\u201c50/60 Hz \u54fc\u58f0\u201d\u5fbd\u7ae0\u8868\u793a\u9ea6\u514b\u98ce\u6b63\u62fe\u53d6\u5230\u5e02\u7535\u5e72\u6270\u2014\u2014\u5f53\u5730\u7535\u7f51\u9891\u7387\uff08\u4e2d\u56fd\u7b49\u4e3a 50 Hz\uff0c\u7f8e\u6d32\u4e3a 60 Hz\uff09\u7ecf\u5145\u7535\u5668\u3001\u63a5\u5730\u73af\u8def\u6216\u8d70\u7ebf\u4e32\u5165\uff0c\u5e76\u975e\u97f3\u7bb1\u53d1\u51fa\u7684\u58f0\u97f3\u3002\u70b9\u6309\u5fbd\u7ae0\u67e5\u770b\u8be6\u60c5\uff1b\u901a\u5e38\u62d4\u6389\u5145\u7535\u5668\u5373\u53ef\u6d88\u9664\u3002",
    "\u529f\u80fd\u8bf4\u660e\n\u901a\u8fc7\u626c\u58f0\u5668\u64ad\u653e\u6d4b\u8bd5\u4fe1\u53f7\u3002\n\n" +
        "\u4f7f\u7528\u65b9\u6cd5\n" +
        "\u2022 \u6b63\u5f26\uff1a\u7f13\u6162\u62d6\u52a8\u6ed1\u5757\u5e76\u8046\u542c\u2014\u2014\u7bb1\u4f53\u8c10\u632f\u6216\u677e\u52a8\u90e8\u4ef6\u4f1a\u5728\u7279\u5b9a\u9891\u7387\u53d1\u51fa\u6742\u97f3\u3002\u9884\u8bbe\u6309\u94ae\u53ef\u8df3\u5230\u5e38\u7528\u9891\u7387\u3002\n" +
        "\u2022 \u4f4e\u9891\uff08< 60 Hz\uff09\u53ef\u68c0\u9a8c\u5012\u76f8\u7ba1\u8c03\u8c10\u4e0e\u7bb1\u4f53\u521a\u6027\uff1b\u6781\u9ad8\u9891\u4ea6\u53ef\u6d4b\u8bd5\u542c\u529b\u4e0a\u9650\u3002\n" +
        "\u2022 \u7c89\u7ea2/\u767d\u566a\u58f0\u53ef\u4f5c\u4e3a\u53e6\u4e00\u53f0\u624b\u673a\u8fdb\u884c\u88ab\u52a8\u6d4b\u91cf\u6216 RTA \u7684\u5916\u90e8\u58f0\u6e90\u3002\n" +
        "\u2022 \u8bf7\u4ece\u5c0f\u97f3\u91cf\u5f00\u59cb\uff1a\u8fde\u7eed\u5355\u97f3\u80fd\u91cf\u96c6\u4e2d\uff0c\u5927\u97f3\u91cf\u53ef\u80fd\u70e7\u6bc1\u9ad8\u97f3\u5355\u5143\u3002",
    "\u529f\u80fd\u8bf4\u660e\n\u7531\u9ea6\u514b\u98ce\u8ba1\u7b97\u5e76\u663e\u793a\u58f0\u538b\u7ea7\u3002\n\n" +
        "\u8bfb\u6570\u8bf4\u660e\n" +
        "\u2022 A \u8ba1\u6743\u8d34\u8fd1\u4eba\u8033\u54cd\u5ea6\u611f\u53d7\uff08\u566a\u58f0\u6cd5\u89c4\u5e38\u7528\uff09\uff1bC \u8ba1\u6743\u8fd1\u4f3c\u5e73\u76f4\uff0c\u9002\u5408\u97f3\u4e50/\u4f4e\u9891\uff1bZ \u4e3a\u4e0d\u8ba1\u6743\u3002\n" +
        "\u2022 Leq \u4e3a\u590d\u4f4d\u4ee5\u6765\u7684\u5e73\u5747\u503c\uff1b\u201c\u6700\u5927\u201d\u4e3a\u671f\u95f4\u6700\u54cd\u77ac\u95f4\u3002\n\n" +
        "\u6821\u51c6\n" +
        "\u5404\u624b\u673a\u9ea6\u514b\u98ce\u5dee\u5f02\u8f83\u5927\uff0c\u7edd\u5bf9\u8bfb\u6570\u9700\u6821\u51c6\uff1a\u64ad\u653e\u7a33\u5b9a\u566a\u58f0\uff0c\u4e0e\u6807\u51c6\u58f0\u7ea7\u8ba1\u5bf9\u7167\u5e76\u8c03\u6574\u504f\u79fb\u4f7f\u8bfb\u6570\u4e00\u81f4\u3002\u672a\u6821\u51c6\u65f6\u4ec5\u7528\u4e8e\u76f8\u5bf9\u6bd4\u8f83\u3002",
    "\u529f\u80fd\u8bf4\u660e\n\u68c0\u67e5\u7acb\u4f53\u58f0\u7cfb\u7edf\uff1a\u5de6\u53f3\u58f0\u9053\u7535\u5e73\u662f\u5426\u4e00\u81f4\uff0c\u4ee5\u53ca\u662f\u5426\u6709\u4e00\u53ea\u97f3\u7bb1\u6b63\u8d1f\u6781\u63a5\u53cd\uff08\u53cd\u76f8\u4f1a\u7834\u574f\u58f0\u573a\u5e76\u62b5\u6d88\u4f4e\u9891\uff09\u3002\n\n" +
        "\u5de5\u4f5c\u539f\u7406\n" +
        "\u5148\u540e\u4ece\u5de6\u3001\u53f3\u58f0\u9053\u64ad\u653e\u540c\u4e00\u6bb5\u77ed\u626b\u9891\uff0c\u628a\u9ea6\u514b\u98ce\u5f55\u97f3\u53cd\u5377\u79ef\u6210\u4e24\u6761\u95f4\u8ddd\u5df2\u77e5\u7684\u8109\u51b2\u54cd\u5e94\uff08IR\uff09\uff0c\u8bbe\u5907\u5ef6\u8fdf\u56e0\u6b64\u88ab\u62b5\u6d88\u3002\u4e24\u6761 IR \u7684\u80fd\u91cf\u4e4b\u6bd4\u7ed9\u51fa\u5e73\u8861\uff1b\u6781\u6027\u7528\u4e24\u4e2a\u72ec\u7acb\u6307\u6807\u5224\u5b9a\u2014\u2014\u5404\u81ea IR \u4e3b\u5cf0\u7684\u7b26\u53f7\uff0c\u4ee5\u53ca\u5de6\u53f3 IR \u4e92\u76f8\u5173\u5cf0\u7684\u7b26\u53f7\u2014\u2014\u4e24\u8005\u76f8\u4e92\u5370\u8bc1\u540e\u7ed9\u51fa\u7ed3\u8bba\u548c\u7f6e\u4fe1\u5ea6\u3002\u591a\u6b21\u6d4b\u91cf\u6309\u7f6e\u4fe1\u5ea6\u52a0\u6743\u6295\u7968\u5408\u5e76\u3002\n\n" +
        "\u6d4b\u91cf\u8981\u6c42\n" +
        "\u2022 \u624b\u673a\u653e\u5728\u4e24\u53ea\u97f3\u7bb1\u6b63\u4e2d\u95f4\uff08\u8ddd\u79bb\u5c3d\u91cf\u76f8\u7b49\uff09\uff0c\u4fdd\u6301\u4e0d\u52a8\u3002\n" +
        "\u2022 \u73af\u5883\u5b89\u9759\uff0c\u5a92\u4f53\u97f3\u91cf\u5f00\u5230\u6e05\u6670\u53ef\u95fb\uff08\u7ea6 70%\uff09\u3002\n" +
        "\u2022 \u73af\u5883\u4e0d\u7406\u60f3\u65f6\uff0c\u7528\u66f4\u957f\u7684\u626b\u9891\u548c\u66f4\u591a\u6b21\u6570\u53ef\u63d0\u9ad8\u53ef\u9760\u6027\u3002\n\n" +
        "\u7ed3\u679c\u4e3a\u4f55\u53ef\u80fd\u4e0d\u51c6\n" +
        "\u2022 \u624b\u673a\u4e25\u91cd\u504f\u5411\u4e00\u4fa7\uff1a\u4e24\u58f0\u9053\u58f0\u7a0b\u548c\u623f\u95f4\u8def\u5f84\u5dee\u5f02\u8fc7\u5927\uff0cIR \u76f8\u5173\u6027\u4e0b\u964d\u3002\n" +
        "\u2022 \u6df7\u54cd\u5f3a\u6216\u566a\u58f0\u5927\uff1a\u53cd\u5c04\u628a IR \u5cf0\u7cca\u5316\uff0c\u7f6e\u4fe1\u5ea6\u964d\u4f4e\u3002\n" +
        "\u2022 \u97f3\u7bb1\u81ea\u8eab\u7684\u76f8\u4f4d\u5904\u7406\uff1a\u84dd\u7259/DSP \u97f3\u7bb1\u53ef\u80fd\u5bf9\u58f0\u9053\u505a\u4e0d\u540c\u5904\u7406\uff1b\u67d0\u4e9b\u5206\u9891\u8bbe\u8ba1\u4f1a\u523b\u610f\u53cd\u63a5\u5176\u4e2d\u4e00\u4e2a\u5355\u5143\u2014\u2014\u6b64\u65f6\u62a5\u544a\u7684\u662f\u771f\u5b9e\u7684\u58f0\u5b66\u53cd\u76f8\uff0c\u800c\u975e\u63a5\u7ebf\u9519\u8bef\u3002\n" +
        "\u2022 \u5de6\u53f3\u97f3\u7bb1\u578b\u53f7\u6216\u6446\u4f4d\u4e0d\u4e00\u81f4\uff0c\u964d\u4f4e\u4e24\u6761 IR \u7684\u76f8\u4f3c\u5ea6\u3002\n\n" +
        "\u8bfb\u6570\u8bf4\u660e\n" +
        "\u2022 \u5e73\u8861\u5728 \u00b11.5 dB \u5185\u5c5e\u6b63\u5e38\uff1b\u504f\u5dee\u66f4\u5927\u8bf4\u660e\u7535\u5e73\u4e0d\u5339\u914d\u6216\u624b\u673a\u672a\u5c45\u4e2d\u3002\n" +
        "\u2022 \u6781\u6027\u663e\u793a\u201c\u53cd\u76f8\u201d\u4e14\u7f6e\u4fe1\u5ea6\u9ad8\uff0c\u8bf4\u660e\u67d0\u53ea\u97f3\u7bb1 +/\u2212 \u63a5\u7ebf\u5f88\u53ef\u80fd\u63a5\u53cd\u2014\u2014\u53ea\u9700\u5728\u5176\u4e2d\u4e00\u53ea\u97f3\u7bb1\u4e0a\u5bf9\u8c03\u540e\u590d\u6d4b\u3002\n" +
        "\u2022 \u7f6e\u4fe1\u5ea6\u4f4e\u65f6\uff1a\u5c45\u4e2d\u91cd\u6d4b\u3001\u8c03\u5927\u97f3\u91cf\u3001\u52a0\u957f\u626b\u9891\u5e76\u7528 3\u20135 \u6b21\u5e73\u5747\uff0c\u518d\u4e0b\u7ed3\u8bba\u3002",
    "\u529f\u80fd\u8bf4\u660e\n\u6309\u88ab\u6d4b\u8bbe\u5907\u5206\u6587\u4ef6\u5939\u4fdd\u5b58\u6d4b\u91cf\u7ed3\u679c\uff08\u6bcf\u4e2a\u88ab\u6d4b\u97f3\u7bb1\u4e00\u4e2a\u6587\u4ef6\u5939\uff09\uff0c\u5e76\u652f\u6301\u5bf9\u6bd4\u3002\n\n" +
        "\u4f7f\u7528\u65b9\u6cd5\n" +
        "\u2022 \u4e3a\u6bcf\u53f0\u88ab\u6d4b\u97f3\u7bb1\u5efa\u4e00\u4e2a\u8bbe\u5907\u6587\u4ef6\u5939\uff1b\u901a\u8fc7\u84dd\u7259\u4fdd\u5b58\u65f6\u4f1a\u81ea\u52a8\u5efa\u8bae\u6240\u8fde\u63a5\u8bbe\u5907\u7684\u540d\u79f0\u3002\n" +
        "\u2022 \u6700\u591a\u52fe\u9009\u4e09\u6761\u6d4b\u91cf\u53e0\u52a0\u663e\u793a\u2014\u2014\u53ef\u5bf9\u6bd4\u4e0d\u540c\u97f3\u7bb1\u3001\u6446\u4f4d\u6216 EQ \u8bbe\u7f6e\u3002\n" +
        "\u2022 \u7528\u79fb\u52a8\u56fe\u6807\u53ef\u628a\u6d4b\u91cf\u5f52\u5165\u5176\u4ed6\u8bbe\u5907\uff1b\u5220\u9664\u8bbe\u5907\u540e\u5176\u6d4b\u91cf\u4f1a\u79fb\u5165\u201c\u672a\u5206\u7ec4\u201d\u3002\n" +
        "\u2022 \u66f2\u7ebf\u5747\u4ee5 1/6 \u500d\u9891\u7a0b\u5e73\u6ed1\u663e\u793a\uff1b\u62d6\u52a8\u56fe\u8868\u53ef\u8bfb\u53d6\u7cbe\u786e\u6570\u503c\u3002\n" +
        "\u2022 \u5404\u66f2\u7ebf\u5206\u522b\u5f52\u4e00\u5316\u5230\u81ea\u8eab\u4e2d\u9891\uff0c\u8bf7\u6bd4\u8f83\u5f62\u72b6\u800c\u975e\u7edd\u5bf9\u7535\u5e73\u3002",
    "\u4e3a\u4f55\u6821\u51c6\n\u6bcf\u53ea\u9ea6\u514b\u98ce\u90fd\u4f1a\u8f7b\u5fae\u67d3\u8272\u3002\u6821\u51c6\u6587\u4ef6\u8bb0\u5f55\u4e86\u9ea6\u514b\u98ce\u5728\u5404\u9891\u7387\u7684\u81ea\u8eab\u504f\u5dee\uff0c\u6d4b\u91cf\u65f6\u4e88\u4ee5\u6263\u9664\u2014\u2014\u5bf9 10 kHz \u4ee5\u4e0a\u548c 50 Hz \u4ee5\u4e0b\u5c24\u4e3a\u91cd\u8981\u3002\n\n" +
        "\u652f\u6301\u7684\u6587\u4ef6\n" +
        "Dayton iMM-6\uff08\u6309\u5e8f\u5217\u53f7\u4ece Dayton Audio \u5b98\u7f51\u4e0b\u8f7d\uff09\u3001miniDSP UMIK-1/2 \u53ca REW .cal/.frd \u901a\u7528\u7684\u6587\u672c\u683c\u5f0f\uff0c\u6570\u636e\u884c\u5f62\u5982\u201c1000.0  -0.3\u201d\uff0c\u8868\u5934\uff08\u5982\u201cSens Factor\u2026\u201d\uff09\u81ea\u52a8\u8bc6\u522b\u3002\n\n" +
        "\u5916\u63a5\u9ea6\u514b\u98ce\n" +
        "iMM-6 \u7b49\u6d4b\u91cf\u9ea6\u514b\u98ce\u7ecf\u8033\u673a\u5b54\u63a5\u5165\u540e\u4f1a\u88ab Android \u81ea\u52a8\u542f\u7528\u3002\u5728\u6b64\u5bfc\u5165\u5bf9\u5e94\u6821\u51c6\u6587\u4ef6\u5e76\u5f00\u542f\u201c\u5e94\u7528\u6821\u51c6\u201d\u5373\u53ef\u3002",
    "\u529f\u80fd\u8bf4\u660e\n\u7531\u4f60\u9009\u62e9\u7684 AI \u6a21\u578b\u9a71\u52a8\u7684\u8c03\u97f3\u987e\u95ee\u3002\u5728\u5bf9\u8bdd\u4e2d\u63cf\u8ff0\u4f60\u7684\u7cfb\u7edf\uff08\u5355\u5143\u3001\u529f\u653e\u3001DSP\u3001\u623f\u95f4\uff09\uff0c\u4ece\u300c\u7ba1\u7406\u300d\u9875\u6302\u8f7d\u6d4b\u91cf\u6570\u636e\uff0cAI \u5c06\u57fa\u4e8e\u771f\u5b9e\u66f2\u7ebf\u8fdb\u884c\u5206\u6790\u3002\u5bf9\u8bdd\u53ef\u5173\u8054\u88ab\u6d4b\u8bbe\u5907\uff0c\u4fbf\u4e8e\u5f52\u6863\u7ba1\u7406\u3002\n\n" +
        "\u914d\u7f6e\n" +
        "\u70b9\u51fb\u9f7f\u8f6e\u56fe\u6807\uff0c\u586b\u5165 OpenAI\u3001DeepSeek\u3001Claude\uff08Anthropic\uff09\u6216 Gemini \u7684 API \u5bc6\u94a5\u2014\u2014\u4e5f\u53ef\u4fee\u6539\u63a5\u53e3\u5730\u5740\u63a5\u5165\u4efb\u4f55 OpenAI \u517c\u5bb9\u670d\u52a1\u3002\u5bc6\u94a5\u4ec5\u4fdd\u5b58\u5728\u672c\u673a\uff0c\u53ea\u53d1\u9001\u7ed9\u4f60\u914d\u7f6e\u7684\u670d\u52a1\u5546\u3002\n\n" +
        "\u4f7f\u7528\u65b9\u6cd5\n" +
        "\u2022 \u65b0\u5efa\u5bf9\u8bdd\u5e76\u63cf\u8ff0\u7cfb\u7edf\u3002AI \u4f1a\u5148\u63d0\u51fa\u6f84\u6e05\u95ee\u9898\u518d\u7ed9\u5efa\u8bae\u2014\u2014\u8ba4\u771f\u56de\u7b54\u80fd\u663e\u8457\u63d0\u9ad8\u8d28\u91cf\u3002\n" +
        "\u2022 \u7528\u56de\u5f62\u9488\u6309\u94ae\u6302\u8f7d\u5df2\u4fdd\u5b58\u7684\u6d4b\u91cf\uff1b\u5176\u9891\u54cd/THD \u6570\u636e\u4f1a\u968f\u6bcf\u6761\u6d88\u606f\u53d1\u9001\uff0cAI \u53ef\u5f15\u7528\u771f\u5b9e\u6570\u503c\u3002\n" +
        "\u2022 \u53ef\u54a8\u8be2\uff1a\u591a\u5206\u9891\u7cfb\u7edf\u7684\u5206\u9891\u70b9\u4e0e\u76f8\u4f4d\u5bf9\u9f50\u3001\u9891\u54cd\u4f18\u5316\u4e0e DSP \u8c03\u53c2\uff08PEQ\u3001DRC\u3001\u5ef6\u8fdf\u3001\u4f4e\u97f3\u589e\u5f3a\uff09\u3001\u98ce\u683c/\u76ee\u6807\u66f2\u7ebf\u786e\u5b9a\u3001\u97f3\u8154\u4f18\u5316\u3001\u6446\u4f4d\u4e0e\u623f\u95f4\u58f0\u5b66\u5904\u7406\u7b49\u3002\n\n" +
        "\u6ce8\u610f\n" +
        "\u6d4b\u91cf\u6570\u636e\u4e3a\u76f8\u5bf9 dB\u3002AI \u5efa\u8bae\u53ef\u80fd\u51fa\u9519\u2014\u2014\u6bcf\u6b21\u53ea\u6539\u4e00\u5904\u5e76\u91cd\u65b0\u6d4b\u91cf\u9a8c\u8bc1\u3002",
    ExtStrings(
        "\u672a\u5206\u7ec4", "\u9879", "\u79fb\u5230\u8bbe\u5907",
        "\u5220\u9664\u8bbe\u5907\uff1f", "\u6d4b\u91cf\u5c06\u79fb\u5165\u672a\u5206\u7ec4\u3002",
        "\u8be5\u8bbe\u5907\u8fd8\u6ca1\u6709\u6d4b\u91cf\u3002",
        "\u70b9\u51fb\u540d\u79f0\u67e5\u770b\u8be6\u60c5 \u00b7 \u52fe\u9009\u53ef\u5bf9\u6bd4\u66f2\u7ebf\u3002",
        "\u7f16\u8f91\u6d88\u606f", "\u91cd\u65b0\u751f\u6210",
        "\u5c06\u5220\u9664\u8be5\u6d88\u606f\u4e4b\u540e\u7684\u5185\u5bb9\uff0c\u5e76\u91cd\u65b0\u53d1\u9001\u7f16\u8f91\u540e\u7684\u6d88\u606f\u3002",
        "\u590d\u5236", "\u4f1a\u5458\u65b9\u6848",
        "\u5728\u5e94\u7528\u5185\u8d2d\u4e70 \u2014\u2014 \u7ed3\u8d26\u5728\u5e94\u7528\u5185\u5b89\u5168\u6807\u7b7e\u9875\u6253\u5f00,\u968f\u540e\u81ea\u52a8\u5f00\u901a\u5230\u4f60\u7684\u8d26\u53f7\u3002",
        "\u8d2d\u4e70", "\u67e5\u770b\u65b9\u6848", "/\u5e74", "/\u5b63", "/\u6708", "\u4e70\u65ad",
        "\u4e00\u5e74",
        WizardStrings(
            "\u7cfb\u7edf\u914d\u7f6e\u5411\u5bfc",
            "\u56de\u7b54\u51e0\u4e2a\u5c0f\u95ee\u9898\uff0c\u8ba9 AI \u4e86\u89e3\u4f60\u7684\u7cfb\u7edf\u3002\u6bcf\u4e00\u9879\u90fd\u53ef\u4ee5\u7559\u7a7a\u8df3\u8fc7\uff0c\u81ea\u5b9a\u4e49\u6846\u53ef\u4ee5\u8865\u5145\u66f4\u8be6\u7ec6\u7684\u4fe1\u606f\u3002",
            "\u8df3\u8fc7\uff0c\u76f4\u63a5\u5bf9\u8bdd", "\u4e0a\u4e00\u6b65", "\u4e0b\u4e00\u6b65",
            "\u81ea\u5b9a\u4e49 / \u8865\u5145", "\u786e\u8ba4\u5e76\u53d1\u9001",
            "\u4ee5\u4e0b\u662f\u6211\u7684\u7cfb\u7edf\u914d\u7f6e\uff08\u914d\u7f6e\u5411\u5bfc\u751f\u6210\uff09\uff1a",
            "\u8bf7\u57fa\u4e8e\u4ee5\u4e0a\u4fe1\u606f\u4e86\u89e3\u6211\u7684\u7cfb\u7edf\uff1b\u5982\u6709\u4e0d\u6e05\u695a\u6216\u60f3\u8fdb\u4e00\u6b65\u4e86\u89e3\u7684\u5730\u65b9\uff0c\u8bf7\u5148\u5411\u6211\u63d0\u95ee\uff0c\u518d\u7ed9\u51fa\u5efa\u8bae\u3002",
            "\u53d1\u9001\u7ed9 AI", "\uff08\u672a\u586b\u5199\uff09",
            listOf(
                WizardQuestion(
                    "\u5206\u9891\u60c5\u51b5",
                    listOf(
                        "\u5168\u9891\uff08\u5355\u53ea\u5355\u5143\uff09",
                        "2 \u5206\u9891", "3 \u5206\u9891", "4 \u5206\u9891\u53ca\u4ee5\u4e0a",
                    ),
                    "\u5355\u5143\u5c3a\u5bf8/\u578b\u53f7\uff0c\u5982 6.5 \u5bf8\u4f4e\u97f3 + 1 \u5bf8\u9ad8\u97f3",
                ),
                WizardQuestion(
                    "\u5206\u9891\u65b9\u6848",
                    listOf(
                        "\u5355\u7535\u5bb9\u7b80\u6613\u5206\u9891",
                        "\u65e0\u6e90\u5206\u9891\u5668", "DSP \u6709\u6e90\u5206\u9891", "\u65e0\u5206\u9891",
                    ),
                    "\u5206\u9891\u5668/DSP \u578b\u53f7\uff0c\u5982 ADAU1701 \u677f",
                ),
                WizardQuestion(
                    "\u7406\u8bba\u5206\u9891\u70b9", emptyList(),
                    "\u5982 3.2 kHz\uff0c\u6216 500 Hz / 3 kHz",
                ),
                WizardQuestion(
                    "\u58f0\u9053\u6570\u91cf",
                    listOf("\u5355\u58f0\u9053", "\u7acb\u4f53\u58f0 2.0", "2.1", "5.1", "7.1"),
                    "\u5176\u4ed6\uff0c\u5982 4.0\u3001\u6865\u63a5",
                ),
                WizardQuestion(
                    "\u529f\u653e\u4e0e\u529f\u7387", emptyList(),
                    "\u5982 TPA3116 2\u00d750 W\uff0c8\u03a9 \u5b9e\u9645\u7ea6 30 W",
                ),
                WizardQuestion(
                    "\u97f3\u8154\u6750\u8d28\u4e0e\u4f53\u79ef",
                    listOf(
                        "MDF/\u5bc6\u5ea6\u677f", "\u5b9e\u6728/\u591a\u5c42\u677f",
                        "\u5851\u6599", "\u91d1\u5c5e", "3D \u6253\u5370",
                    ),
                    "\u51c0\u5bb9\u79ef\u4e0e\u58c1\u539a\uff0c\u5982 8 L / 15 mm",
                ),
                WizardQuestion(
                    "\u4f4e\u9891\u8d1f\u8f7d\u65b9\u5f0f",
                    listOf(
                        "\u5bc6\u95ed\u7bb1",
                        "\u5012\u76f8\u5b54\uff08\u5bfc\u5411\u7ba1\uff09", "\u88ab\u52a8\u632f\u819c",
                        "\u5f00\u653e\u969c\u677f",
                    ),
                    "\u5bfc\u5411\u5b54/\u88ab\u52a8\u632f\u819c\u5c3a\u5bf8\u4e0e\u8c03\u8c10\u9891\u7387\uff0c\u5982 \u03c650\u00d7120 mm \u8c03\u8c10 45 Hz",
                ),
                WizardQuestion(
                    "\u6446\u653e\u65b9\u5f0f",
                    listOf(
                        "\u684c\u9762\u8fd1\u573a", "\u4e66\u67b6/\u6401\u67b6",
                        "\u843d\u5730", "\u5d4c\u5899/\u8d34\u5899", "\u8f66\u8f7d",
                    ),
                    "\u5de6\u53f3\u58f0\u9053\u95f4\u8ddd\u3001\u79bb\u5899\u8ddd\u79bb\uff08\u5355\u58f0\u9053\u53ef\u8df3\u8fc7\uff09",
                ),
                WizardQuestion(
                    "\u5178\u578b\u6536\u542c\u8ddd\u79bb",
                    listOf("<1 m\uff08\u8fd1\u573a\uff09", "1\u20132 m", "2\u20133 m", ">3 m"),
                    "\u7cbe\u786e\u8ddd\u79bb\uff0c\u5982 2.4 m",
                ),
                WizardQuestion(
                    "\u6536\u542c\u73af\u5883",
                    listOf(
                        "\u5f00\u9614\u623f\u95f4", "\u72ed\u5c0f\u623f\u95f4",
                        "\u5f3a\u5438\u97f3\uff08\u8f6f\u88c5\u591a\uff09",
                        "\u5f3a\u53cd\u5c04\uff08\u786c\u5899/\u5730\u7816\uff09", "\u6237\u5916/\u5f00\u653e",
                    ),
                    "\u623f\u95f4\u5c3a\u5bf8\uff0c\u5982 4\u00d75\u00d72.8 m",
                ),
            ),
        ),
        "\u5bfc\u51fa\u603b\u7ed3", "PDF \u62a5\u544a", "\u957f\u56fe\uff08PNG\uff09",
        "Markdown \u6587\u672c", "AI \u6b63\u5728\u751f\u6210\u603b\u7ed3\u2026", "\u4fdd\u5b58\u6587\u4ef6",
        "\u5206\u4eab", "\u9644\u5f55 \u00b7 \u6d4b\u91cf\u6570\u636e",
        "\u672c\u62a5\u544a\u7531\u300c\u58f0\u955c SonoScope\u300d\u751f\u6210 \u00b7 \u7528\u624b\u673a\u6d4b\u91cf\u5e76\u4f18\u5316\u4f60\u7684\u97f3\u7bb1",
        "\u97f3\u7bb1\u8c03\u97f3\u4f18\u5316\u603b\u7ed3", "\u7cfb\u7edf\u5a92\u4f53\u97f3\u91cf",
        "\u5373\u97f3\u91cf\u952e\u8c03\u8282\u7684\u97f3\u91cf\u2014\u2014\u5b9e\u9645\u64ad\u653e\u54cd\u5ea6\u7531\u5b83\u51b3\u5b9a\u3002",
        "\u6d4b\u91cf\u6b21\u6570\uff08\u81ea\u52a8\u5e73\u5747\uff09",
        "\u751f\u6210\u603b\u7ed3\u5c06\u8c03\u7528\u4e00\u6b21 AI\uff0c\u4f1a\u6d88\u8017\u76f8\u5e94\u7684 AI \u4f7f\u7528\u91cf\u3002",
        "\u9ad8\u7ea7", "\u6d4b\u91cf\u4fe1\u53f7\u6570\u5b57\u7535\u5e73 (dBFS)",
        "\u626b\u9891/\u7acb\u4f53\u58f0\u6d4b\u8bd5\u4fe1\u53f7\u7684\u6570\u5b57\u4f59\u91cf\u3002\u9664\u975e\u9ad8\u7075\u654f\u5ea6\u8f93\u5165\u8fc7\u8f7d\uff0c\u4fdd\u6301 -6 dB \u5373\u53ef\u2014\u2014\u5b9e\u9645\u54cd\u5ea6\u4ecd\u7531\u5a92\u4f53\u97f3\u91cf\u51b3\u5b9a\u3002",
        "\u6d4b\u91cf\u524d\u68c0\u67e5\u5a92\u4f53\u97f3\u91cf", "\u5a92\u4f53\u97f3\u91cf\u504f\u4f4e",
        "\u5f53\u524d\u5a92\u4f53\u97f3\u91cf\u4e3a %1\$d%%\uff0c\u5f55\u97f3\u4fe1\u566a\u6bd4\u53ef\u80fd\u4e0d\u8db3\uff0c\u5efa\u8bae 70%% \u5de6\u53f3\u3002",
        "\u8c03\u5230 70% \u5e76\u5f00\u59cb", "\u76f4\u63a5\u5f00\u59cb",
        "\u9ea6\u514b\u98ce\u8f93\u5165\u4e2d\u65ad\uff0c\u6d4b\u91cf\u5df2\u4e2d\u6b62\u3002",
        "\u6d4b\u91cf\u88ab\u5176\u4ed6\u5e94\u7528\u7684\u97f3\u9891\u6253\u65ad\u3002",
        "\u97f3\u9891\u6b63\u5728\u901a\u8fc7\u84dd\u7259\u64ad\u653e\u2014\u2014\u9ad8\u5ef6\u8fdf\u53ef\u80fd\u622a\u65ad\u6d4b\u91cf\uff0c\u5efa\u8bae\u4f7f\u7528\u6709\u7ebf\u6216\u5185\u7f6e\u626c\u58f0\u5668\u3002",
        "\u9ea6\u514b\u98ce\u4e0d\u53ef\u7528",
        "\u65e0\u6cd5\u6838\u9a8c\u7535\u5e73(\u672a\u83b7\u5f97\u63a2\u6d4b\u4fe1\u53f7)\u2014\u2014\u5c06\u76f4\u63a5\u6d4b\u91cf\u3002",
        "\u964d\u4f4e\u97f3\u91cf\u540e\u4ecd\u524a\u6ce2\u2014\u2014\u7ed3\u679c\u53ef\u80fd\u5931\u771f\u3002",
        "\u8f93\u5165\u524a\u6ce2", "%d Hz \u54fc\u58f0 \u24d8", "\u5de5\u9891\u54fc\u58f0",
        "\u8f93\u5165\u524a\u6ce2",
        "\u9ea6\u514b\u98ce\u4fe1\u53f7\u5df2\u89e6\u53ca\u6ee1\u91cf\u7a0b\uff0c\u6ce2\u5f62\u9876\u90e8\u88ab\u524a\u5e73\u3002\u7531\u524a\u6ce2\u5f55\u97f3\u6d3e\u751f\u7684\u4e00\u5207\u2014\u2014\u9891\u8c31\u3001\u58f0\u538b\u7ea7\u3001\u5931\u771f\u2014\u2014\u90fd\u4f1a\u8bfb\u9519\uff0c\u56e0\u4e3a\u524a\u6ce2\u672c\u8eab\u4f1a\u5236\u9020\u539f\u58f0\u4e2d\u4e0d\u5b58\u5728\u7684\u8c10\u6ce2\u3002\n\n" +
            "\u901a\u5e38\u53ea\u662f\u58f0\u97f3\u5bf9\u9ea6\u514b\u98ce\u592a\u54cd\uff1a\u8c03\u4f4e\u64ad\u653e\u97f3\u91cf\uff0c\u6216\u8ba9\u624b\u673a\u79bb\u58f0\u6e90\u8fdc\u4e00\u4e9b\u3002\u624b\u673a\u9ea6\u514b\u98ce\u5728\u63a5\u8fd1\u6ee1\u91cf\u7a0b\u65f6\u8fd8\u4f1a\u542f\u52a8\u81ea\u8eab\u4fdd\u62a4\uff0c\u8bf7\u8ba9\u6b63\u5e38\u5cf0\u503c\u4e0e\u4e0a\u9650\u4fdd\u6301\u4f59\u91cf\u3002",
        "\u5de5\u9891\u54fc\u58f0", "\u7535\u7f51\u9891\u7387", "\u81ea\u52a8 (50/60)",
        "\u5b9e\u65f6\u54fc\u58f0\u5fbd\u7ae0\uff08RTA\uff09",
        "\u56fa\u5b9a\u7535\u7f51\u9891\u7387\u540e\uff0c\u63a5\u8fd1\u53e6\u4e00\u9891\u7387\u7684\u6301\u7eed\u4f4e\u97f3\u88ab\u8bef\u5224\u4e3a\u54fc\u58f0\u7684\u53ef\u80fd\u6027\u51cf\u534a\u3002\u5fbd\u7ae0\u5f00\u5173\u53ea\u5f71\u54cd\u5b9e\u65f6\u6307\u793a\u2014\u2014\u6d4b\u91cf\u4e2d\u7684\u54fc\u58f0\u5904\u7406\u5728\u6d4b\u91cf\u7ba1\u7ebf\u9762\u677f\u4e2d\u6309\u6b21\u8bbe\u7f6e\u3002",
        "%d Hz \u5904\u7684\u7a84\u5cf0\uff08\u53ca\u5176\u6574\u6570\u500d\uff09\u662f\u5de5\u9891\u54fc\u58f0\uff1a\u5f53\u5730\u7535\u7f51\u7684\u4ea4\u6d41\u9891\u7387\u4e32\u5165\u4e86\u97f3\u9891\u94fe\u8def\u3002\u8fd9\u4e2a\u6570\u5b57\u53d6\u51b3\u4e8e\u6240\u5728\u5730\u533a\u2014\u2014\u4e2d\u56fd\u53ca\u4e16\u754c\u5927\u90e8\u5206\u5730\u533a\u4e3a 50 Hz\uff0c\u7f8e\u6d32\u53ca\u65e5\u672c\u90e8\u5206\u5730\u533a\u4e3a 60 Hz\u2014\u2014\u5b83\u662f\u7535\u6c14\u5e72\u6270\uff0c\u4e0d\u662f\u97f3\u7bb1\u53d1\u51fa\u7684\u58f0\u97f3\u3002\n\n" +
            "\u5e38\u89c1\u6765\u6e90\uff1a\u6d4b\u91cf\u65f6\u63d2\u7740\u7684\u624b\u673a/\u7535\u8111\u5145\u7535\u5668\u3001\u6709\u6e90\u97f3\u7bb1\u4e0e\u97f3\u6e90\u4e4b\u95f4\u7684\u63a5\u5730\u73af\u8def\u3001\u97f3\u9891\u7ebf\u4e0e\u7535\u6e90\u7ebf\u5e76\u884c\u8d70\u7ebf\u3001\u60ac\u7a7a\u7684\u65e0\u5c4f\u853d\u8f93\u5165\u3002\n\n" +
            "\u6392\u67e5\u65b9\u6cd5\uff1a\u9010\u4e00\u6392\u9664\u2014\u2014\u62d4\u6389\u5145\u7535\u5668\u3001\u6362\u4e00\u4e2a\u63d2\u5ea7\u6216 USB \u53e3\u3001\u8ba9\u97f3\u9891\u7ebf\u8fdc\u79bb\u7535\u6e90\u7ebf\u2014\u2014\u89c2\u5bdf\u5cf0\u662f\u5426\u6d88\u5931\u3002\n\n" +
            "\u53ef\u5728\u300c\u6211\u7684 \u2192 \u8bbe\u7f6e\u300d\u4e2d\u56fa\u5b9a\u5f53\u5730\u7535\u7f51\u9891\u7387\uff0c\u6216\u5173\u95ed\u6b64\u5fbd\u7ae0\u3002",
        "\u8f93\u5165\u8fc7\u8f7d\u2014\u2014\u8bfb\u6570\u65e0\u6548",
        "\u524a\u6ce2\u6216\u8fc7\u5f31\u7684\u5f55\u97f3\u4f1a\u8ba9\u5e73\u8861/\u6781\u6027\u5224\u65ad\u4e0d\u53ef\u9760\u3002\u8bf7\u8c03\u6574\u7535\u5e73\u540e\u91cd\u8bd5\uff0c\u6216\u4ecd\u8981\u6d4b\u8bd5\u3002",
        "\u8f93\u5165\u7535\u5e73\u5f02\u5e38\u2014\u2014\u8bf7\u8c03\u6574\u97f3\u91cf\u4ee5\u83b7\u5f97\u53ef\u7528\u8bfb\u6570;\u79fb\u52a8\u53ef\u7ee7\u7eed\u3002",
        "\u540e\u53f0 AI",
        "AI \u56de\u7b54\u751f\u6210\u671f\u95f4\u672c\u5c31\u4f1a\u4fdd\u6301\u8054\u7f51\u3002\u5173\u95ed\u7535\u6c60\u4f18\u5316\u540e\uff0c\u6fc0\u8fdb\u7684\u7701\u7535\u7ba1\u7406\u66f4\u4e0d\u5bb9\u6613\u5728\u540e\u53f0\u628a\u5b83\u4e2d\u9014\u6740\u6389\u3002",
        "\u5141\u8bb8\u540e\u53f0\u8fd0\u884c", "\u5df2\u653e\u884c\uff08\u4e0d\u7701\u7535\u4f18\u5316\uff09",
        "\u53d7\u9650\uff08\u53ef\u80fd\u88ab\u6740\uff09",
        "\u672c\u6708 AI \u989d\u5ea6\u5df2\u7528\u5b8c\uff0c\u4e14\u52a0\u91cf\u5305\u4f59\u91cf\u4e3a 0\u3002\u53ef\u5151\u6362\u52a0\u91cf\u5305\uff0c\u6216\u7b49\u4e0b\u6708 1 \u65e5\u91cd\u7f6e\u3002",
        "\u514d\u8d39 AI \u989d\u5ea6\u5df2\u7528\u5b8c\u3002\u767b\u5f55\u6216\u5347\u7ea7\u540e\u53ef\u7ee7\u7eed\u5bf9\u8bdd\u3002",
        "\u8bf7\u6c42\u8fc7\u4e8e\u9891\u7e41\uff0c\u8bf7\u7a0d\u7b49\u7247\u523b\u518d\u8bd5\u3002",
        "AI \u670d\u52a1\u51fa\u73b0\u95ee\u9898\uff0c\u8bf7\u91cd\u8bd5\u3002",
        "\u56de\u590d\u672a\u5b8c\u6210\u5c31\u4e2d\u65ad\u4e86\uff0c\u8bf7\u91cd\u8bd5\u3002",
        "\u8be5\u8d26\u53f7\u5df2\u88ab\u505c\u7528\u3002\u5982\u6709\u7591\u95ee\u8bf7\u8054\u7cfb\u5ba2\u670d\u3002",
        "\u767b\u5f55\u5df2\u8fc7\u671f\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55\u3002", "\u91cd\u65b0\u767b\u5f55",
        "\u90ae\u7bb1\u6216\u5bc6\u7801\u9519\u8bef\u3002", "\u8be5\u90ae\u7bb1\u5df2\u6ce8\u518c\u3002",
        "\u9a8c\u8bc1\u7801\u9519\u8bef\u6216\u5df2\u8fc7\u671f\u3002",
        "\u5bc6\u7801\u81f3\u5c11\u9700\u8981 6 \u4f4d\u3002",
        "\u90ae\u7bb1\u5730\u5740\u683c\u5f0f\u4e0d\u6b63\u786e\u3002",
        "\u8be5\u90ae\u7bb1\u5c1a\u672a\u6ce8\u518c\u8d26\u53f7\u3002",
        "\u9a8c\u8bc1\u7801\u521a\u521a\u53d1\u9001\u8fc7\uff0c\u8bf7\u7a0d\u5019\u4e00\u5206\u949f\u518d\u83b7\u53d6\u3002",
        "\u4eca\u65e5\u9a8c\u8bc1\u7801\u6b21\u6570\u5df2\u8fbe\u4e0a\u9650\uff0c\u8bf7\u660e\u5929\u518d\u8bd5\u3002",
        "\u4e0d\u652f\u6301\u4e34\u65f6\uff08\u4e00\u6b21\u6027\uff09\u90ae\u7bb1\u3002",
        "\u7f51\u7edc\u4e0d\u53ef\u7528\u2014\u2014\u663e\u793a\u4e0a\u6b21\u540c\u6b65\u7684\u4f1a\u5458\u72b6\u6001\u3002",
        "VIP \u89e3\u9501\u5168\u90e8\u529f\u80fd",
        "\u9891\u54cd\u6d4b\u91cf\u6c38\u4e45\u514d\u8d39\u3002VIP \u89e3\u9501\u5931\u771f\u3001\u7011\u5e03\u56fe\u3001\u97f3\u4e50\u6a21\u5f0f\u6d4b\u91cf\u3001\u76f8\u4f4d/RT60 \u5206\u6790\u3001MMM \u623f\u95f4\u6821\u6b63\u3001\u5931\u771f\u611f\u77e5\u81ea\u52a8 EQ\u3001\u5bfc\u51fa\u4e0e\u9ea6\u514b\u98ce\u6821\u51c6\u3002",
        "\u97f3\u7bb1\u8c03\u97f3\u4f18\u5316\u62a5\u544a", "\u6d4b\u8bd5\u9a8c\u8bc1\u7801",
        "\u5df2\u6062\u590d\u672a\u4fdd\u5b58\u7684\u6d4b\u91cf\u3002",
        "\u9644\u52a0\u7684\u6d4b\u91cf\u540d\u79f0\u4e0e\u6570\u636e\u4f1a\u53d1\u9001\u7ed9 AI \u670d\u52a1\u5546\u3002",
        "[\u9644\u4ef6\u66f4\u65b0\uff1a\u65b0\u589e %s]",
        "\u8fd9\u662f\u4ec0\u4e48\n\u4f60\u7684\u58f0\u955c\u8d26\u53f7\uff1a\u5728\u4efb\u4f55\u624b\u673a\u4e0a\u7528\u540c\u4e00\u90ae\u7bb1\u767b\u5f55,\u4f1a\u5458\u6743\u76ca\u968f\u8d26\u53f7\u8d70\u3002\n\n" +
            "\u4f1a\u5458\u6863\u4f4d\n\u65b0\u8d26\u53f7\u4eab 7 \u5929\u5168\u529f\u80fd\u8bd5\u7528\u3002VIP \u89e3\u9501\u5168\u90e8\u6d4b\u91cf\u529f\u80fd;SVIP \u8ffd\u52a0\u6bcf\u6708 200 \u6761\u4e91\u7aef AI \u6d88\u606f(\u65e0\u9700\u81ea\u5907\u5bc6\u94a5);Hero \u4e3a\u7ec8\u8eab\u4f1a\u5458,\u53ef\u76f4\u63a5\u8d2d\u4e70 AI \u52a0\u91cf\u5305\u3002\n\n" +
            "AI \u6d88\u606f\u7684\u4e24\u79cd\u989d\u5ea6\n" +
            "1. \u6bcf\u6708\u989d\u5ea6(\u4ec5 SVIP)\u2014\u2014\u6bcf\u4e2a\u81ea\u7136\u6708 200 \u6761,\u6309\u4ea7\u54c1\u5206\u522b\u8ba1\u7b97\u3002\u6bcf\u6708 1 \u65e5\u91cd\u7f6e,\u5f53\u6708\u6ca1\u7528\u5b8c\u4e0d\u7d2f\u79ef\u5230\u4e0b\u6708\u3002\n" +
            "2. \u52a0\u91cf\u5305\u4f59\u91cf(\u00a53 / 100 \u6761)\u2014\u2014\u81ea\u5df1\u8d2d\u4e70\u7684\u6761\u6570\u3002\u6c38\u4e0d\u8fc7\u671f\u3001\u4e5f\u4e0d\u4f1a\u91cd\u7f6e,\u7528\u4e00\u6761\u5c11\u4e00\u6761\u3002\u52a0\u91cf\u5305\u6309\u8d26\u53f7\u8ba1,\u5de5\u4f5c\u5ba4\u65d7\u4e0b\u6240\u6709\u4ea7\u54c1\u901a\u7528,\u4e0d\u7ed1\u5b9a\u5355\u4e2a\u4ea7\u54c1\u3002\n\n" +
            "\u6263\u8d39\u987a\u5e8f\n" +
            "\u6c38\u8fdc\u5148\u6263\u6bcf\u6708\u989d\u5ea6,\u53ea\u6709\u6bcf\u6708\u989d\u5ea6\u7528\u5b8c\u540e\u624d\u52a8\u52a0\u91cf\u5305\u4f59\u91cf\u3002\u8fd9\u6837\u4f60\u82b1\u94b1\u4e70\u7684\u6761\u6570\u4e0d\u4f1a\u5728\u8fd8\u6709\u514d\u8d39\u989d\u5ea6\u65f6\u88ab\u767d\u767d\u6d88\u8017,\u5269\u4e0b\u7684\u4f1a\u4e00\u76f4\u7559\u7740\u3002\n" +
            "VIP(\u672a\u5347 SVIP)\u6ca1\u6709\u6bcf\u6708\u989d\u5ea6,AI \u6d88\u606f\u53ea\u80fd\u4ece\u52a0\u91cf\u5305\u4f59\u91cf\u91cc\u6263\u3002\u82e5\u8bbe\u6709\u6bcf\u65e5\u4e0a\u9650,\u5219\u5728\u4e24\u8005\u4e4b\u4e0a\u518d\u53e0\u52a0\u4e00\u5c42\u9650\u5236\u3002\n\n" +
            "\u6fc0\u6d3b\u7801\n" +
            "\u52a0\u5fae\u4fe1 13000000000 \u6216\u8bbf\u95ee plans.example \u83b7\u53d6\u6fc0\u6d3b\u7801,\u5728\u4e0b\u65b9\u5151\u6362\u3002\u5151\u6362\u7684\u65f6\u957f\u4f1a\u987a\u5ef6\u53e0\u52a0\u3002",
        "\u97f3\u4e50",
        "\u64ad\u653e\u4f60\u9009\u62e9\u7684\u97f3\u9891\u6587\u4ef6\uff08\u97f3\u4e50\u4ea6\u53ef\uff09\u5e76\u540c\u65f6\u7528\u9ea6\u514b\u98ce\u5f55\u97f3\uff0c\u901a\u8fc7\u4f20\u9012\u51fd\u6570\u4e0e\u76f8\u5e72\u6027\u8ba1\u7b97\u9891\u54cd\u3002VIP \u529f\u80fd\u3002",
        "\u6b63\u5728\u64ad\u653e\u5e76\u5f55\u97f3\u2026",
        "\u53d8\u6697\u7684\u66f2\u7ebf\u6bb5\uff1a\u76f8\u5e72\u6027\u4f4e\u2014\u2014\u6fc0\u52b1\u4fe1\u53f7\u5728\u8be5\u9891\u6bb5\u80fd\u91cf\u4e0d\u8db3\uff0c\u8bfb\u6570\u4ec5\u4f9b\u53c2\u8003",
        "\u8f83\u5927\u9891\u6bb5\u7684\u76f8\u5e72\u6027\u504f\u4f4e\u3002\u5efa\u8bae\u6362\u7528\u9891\u8c31\u66f4\u4e30\u5bcc\u7684\u66f2\u76ee\uff08\u6216\u7c89\u7ea2\u566a\u58f0\uff09\uff0c\u5e76\u964d\u4f4e\u73af\u5883\u566a\u58f0\u3002",
        "\u76f8\u4f4d\u4e0e\u58f0\u5b66", "\u5269\u4f59\u76f8\u4f4d",
        "\u53bb\u9664\u6574\u4f53\u5ef6\u8fdf\u540e\u7684\u76f8\u4f4d \u00b7 \u6298\u53e0\u5230 \u00b1180\u00b0",
        "\u7fa4\u5ef6\u8fdf",
        "\u2212d\u03c6/d\u03c9\uff0c\u5df2\u5e73\u6ed1 \u00b7 \u5cf0\u503c\u63d0\u793a\u8c10\u632f\u4e0e\u5206\u9891\u76f8\u4f4d\u5931\u914d",
        "\u6df7\u54cd\u65f6\u95f4 (RT60)",
        "\u5bbd\u5e26\u65bd\u7f57\u5fb7\u53cd\u5411\u79ef\u5206\uff08%s \u5916\u63a8\uff09\u00b7 \u623f\u95f4\u5185\u8fd1\u4f3c\u503c",
        "\u8870\u51cf\u52a8\u6001\u8303\u56f4\u4e0d\u8db3\uff0c\u65e0\u6cd5\u53ef\u9760\u4f30\u7b97 RT60\u3002",
        "\u5df2\u6839\u636e\u9ea6\u514b\u98ce\u6821\u51c6\u6587\u4ef6\u7684\u7075\u654f\u5ea6\u81ea\u52a8\u6821\u51c6\u2014\u2014\u62d6\u52a8\u6ed1\u5757\u53ef\u624b\u52a8\u8986\u76d6\u3002",
        "\u81ea\u52a8 EQ",
        "\u5411\u5e73\u76f4\u76ee\u6807\u62df\u5408\u7684\u53c2\u91cf\u5cf0\u503c\u6ee4\u6ce2\u5668\u5efa\u8bae \u00b7 \u5728 DSP \u6216 EQ APO \u4e2d\u5e94\u7528\u540e\u8bf7\u91cd\u65b0\u6d4b\u91cf",
        "\u5411\u4e0b\u503e\u659c\u76ee\u6807\uff08\u623f\u95f4\u66f2\u7ebf\uff09", "\u590d\u5236",
        "\u5df2\u590d\u5236", "\u9884\u6d4b\u6821\u6b63\u540e",
        "\u54cd\u5e94\u4e0e\u76ee\u6807\u504f\u5dee\u5df2\u5728 \u00b11.5 dB \u5185\uff0c\u65e0\u9700\u6ee4\u6ce2\u5668\u3002",
        "\u63d0\u793a\uff1a\u53ef\u7528\u7b2c\u4e8c\u53f0\u88c5\u6709\u58f0\u955c\u7684\u624b\u673a\u6253\u5f00\u201c\u4fe1\u53f7\u53d1\u751f\u5668\u201d\uff08\u626b\u9891\u6216\u7c89\u7ea2\u566a\u58f0\uff09\u4f5c\u4e3a\u58f0\u6e90\uff08\u53cc\u673a\u6a21\u5f0f\uff09\u3002",
        "\u63d0\u793a\uff1a\u672c\u53d1\u751f\u5668\u53ef\u4f5c\u4e3a\u53e6\u4e00\u53f0\u58f0\u955c\u8bbe\u5907\u201c\u88ab\u52a8\u6d4b\u91cf\u201d\u7684\u58f0\u6e90\uff08\u53cc\u673a\u6a21\u5f0f\uff09\u3002",
        "\u6b63\u5728\u68c0\u6d4b\u8bbe\u5907\u5ef6\u8fdf\u2026",
        "\u68c0\u6d4b\u5230\u84dd\u7259\u8f93\u51fa\u2014\u2014\u5c06\u81ea\u52a8\u6d4b\u91cf\u5e76\u8865\u507f\u94fe\u8def\u5ef6\u8fdf\u3002\u82e5\u7ed3\u679c\u5f02\u5e38\uff0c\u5efa\u8bae\u6539\u7528\u6709\u7ebf\u6216\u5185\u7f6e\u626c\u58f0\u5668\u3002",
        "\u94fe\u8def\u5ef6\u8fdf", "\u65f6\u949f\u6f02\u79fb",
        "\u5373\u4f7f\u5ef6\u957f\u91cd\u8bd5\u540e\uff0c\u5f55\u97f3\u4ecd\u5728\u4f59\u54cd\u7ed3\u675f\u524d\u88ab\u622a\u65ad\u2014\u2014\u7ed3\u679c\u53ef\u80fd\u4e0d\u5b8c\u6574\u3002\u8bf7\u8ba9\u624b\u673a\u9760\u8fd1\u97f3\u7bb1\u3001\u8c03\u5927\u97f3\u91cf\uff0c\u6216\u6539\u7528\u6709\u7ebf/\u5185\u7f6e\u626c\u58f0\u5668\u3002",
        "\u5173\u8054\u8bbe\u5907", "\u65b0\u5efa\u8bbe\u5907\u201c%s\u201d",
        MicStrings(
            "\u5f53\u524d\u5f55\u97f3\u9ea6\u514b\u98ce",
            "\u65e0\u53ef\u7528\u9ea6\u514b\u98ce", "\u4f7f\u7528\u4e2d",
            "\u624b\u673a\u5185\u7f6e\u9ea6\u514b\u98ce", "USB \u9ea6\u514b\u98ce",
            "\u8033\u673a\u9ea6\u514b\u98ce", "\u84dd\u7259\u9ea6\u514b\u98ce", "\u5916\u63a5\u9ea6\u514b\u98ce",
            "\u5e95\u90e8\u9ea6\u514b\u98ce", "\u9876\u90e8\u9ea6\u514b\u98ce", "\u80cc\u90e8\u9ea6\u514b\u98ce",
            "\u6b63\u9762\u9ea6\u514b\u98ce", "\u5185\u7f6e\u9ea6\u514b\u98ce %d", "\u5207\u6362",
            "\u9009\u62e9\u9ea6\u514b\u98ce", "\u81ea\u52a8", "\u81ea\u52a8\uff08%s\uff09", "\u5df2\u6307\u5b9a",
            "\u624b\u673a\u6709\u591a\u4e2a\u5185\u7f6e\u9ea6\u514b\u98ce\u2014\u2014\u5e95\u90e8\u90a3\u9897\u901a\u5e38\u6700\u9002\u5408\u6b63\u5bf9\u97f3\u7bb1\u3002\u9009\u201c\u81ea\u52a8\u201d\u5219\u8ddf\u968f\u7cfb\u7edf\u7684\u9009\u62e9\uff0c\u5916\u63a5\u9ea6\u514b\u98ce\u4f18\u5148\u3002",
            "\u5df2\u5e94\u7528\u6821\u51c6\uff1a%s",
            "\u5df2\u8fde\u63a5\u300c%s\u300d\uff0c\u4f46\u7cfb\u7edf\u4ecd\u5728\u7528\u5176\u4ed6\u9ea6\u514b\u98ce\u5f55\u97f3\u3002\u8bf7\u91cd\u65b0\u63d2\u62d4\uff0c\u6216\u5173\u95ed\u4ecd\u5360\u7528\u5b83\u7684\u5e94\u7528\u3002",
            "\u5df2\u8fde\u63a5\u300c%s\u300d\u4f46\u672a\u542f\u7528",
            "\u68c0\u6d4b\u5230\u5916\u63a5\u9ea6\u514b\u98ce\u2014\u2014\u8bf7\u5728\u201c\u5de5\u5177 \u25b8 \u9ea6\u514b\u98ce\u6821\u51c6\u201d\u4e2d\u5bfc\u5165\u5b83\u7684\u6821\u51c6\u6587\u4ef6\uff0c\u6d4b\u91cf\u624d\u51c6\u786e\u3002",
            "\u6821\u51c6\u6b63\u5e94\u7528\u4e8e\u5185\u7f6e\u9ea6\u514b\u98ce\u3002\u82e5\u8be5\u6821\u51c6\u6587\u4ef6\u5c5e\u4e8e\u5916\u63a5\u9ea6\u514b\u98ce\uff0c\u8bf7\u5230\u201c\u5de5\u5177 \u25b8 \u9ea6\u514b\u98ce\u6821\u51c6\u201d\u5173\u95ed\u5b83\u3002",
            "\u53e6\u5df2\u8fde\u63a5\uff1a%s", "\u9ea6\u514b\u98ce\uff1a%s",
        ),
        OutputStrings(
            "\u64ad\u653e\u81f3", "\u65e0\u8f93\u51fa\u8bbe\u5907",
            "\u624b\u673a\u626c\u58f0\u5668", "\u6709\u7ebf\u8f93\u51fa", "USB \u8f93\u51fa",
            "\u84dd\u7259\u97f3\u7bb1", "HDMI \u8f93\u51fa", "\u5916\u63a5\u8f93\u51fa",
            "\u9009\u62e9\u64ad\u653e\u8f93\u51fa",
            "\u8fd9\u5c31\u662f\u88ab\u6d4b\u7684\u97f3\u7bb1\u3002\u9009\u201c\u81ea\u52a8\u201d\u5219\u8ddf\u968f\u7cfb\u7edf\u7684\u9009\u62e9\uff0c\u5df2\u8fde\u63a5\u7684\u84dd\u7259\u6216\u6709\u7ebf\u8bbe\u5907\u4f18\u5148\u4e8e\u624b\u673a\u626c\u58f0\u5668\u3002",
        ),
        CalLibStrings(
            "\u6821\u51c6\u6587\u4ef6",
            "\u8fd8\u6ca1\u6709\u5bfc\u5165\u4efb\u4f55\u6821\u51c6\u6587\u4ef6\u3002",
            "\u518d\u5bfc\u5165\u4e00\u4e2a\u6587\u4ef6", "\u751f\u6548\u4e2d", "\u4f7f\u7528\u6b64\u6587\u4ef6",
            "\u5df2\u81ea\u52a8\u751f\u6548\u2014\u2014\u7ed1\u5b9a\u300c%s\u300d",
            "\u7b49\u5f85\u300c%s\u300d\u63a5\u5165", "\u7ed1\u5b9a\u9ea6\u514b\u98ce",
            "\u7ed1\u5b9a\u5230\u9ea6\u514b\u98ce", "\u4e0d\u7ed1\u5b9a\uff08\u4e0d\u4f1a\u751f\u6548\uff09",
            "\u8bf7\u628a\u6587\u4ef6\u7ed1\u5b9a\u5230\u5b83\u6240\u6d4b\u91cf\u7684\u90a3\u652f\u9ea6\u514b\u98ce\uff1a\u4e4b\u540e\u53ea\u8981\u8be5\u9ea6\u514b\u98ce\u5728\u5f55\u97f3\u5c31\u81ea\u52a8\u542f\u7528\uff0c\u6362\u6210\u522b\u7684\u9ea6\u514b\u98ce\u5219\u81ea\u52a8\u505c\u7528\u3002\u672a\u7ed1\u5b9a\u7684\u6587\u4ef6\u4e0d\u4f1a\u751f\u6548\u2014\u2014\u6821\u51c6\u66f2\u7ebf\u63cf\u8ff0\u7684\u662f\u67d0\u4e00\u652f\u7279\u5b9a\u9ea6\u514b\u98ce\uff0c\u672a\u7ed1\u5b9a\u5c31\u65e0\u6cd5\u786e\u5b9a\u662f\u54ea\u4e00\u652f\u3002",
            "\u5df2\u7ed1\u5b9a\u300c%s\u300d", "\u672a\u8fde\u63a5", "\u91cd\u547d\u540d",
            "\u91cd\u547d\u540d\u6821\u51c6\u6587\u4ef6", "\u5220\u9664\u6821\u51c6\u6587\u4ef6",
            "\u786e\u5b9a\u5220\u9664\u300c%s\u300d\uff1f\u6b64\u64cd\u4f5c\u4e0d\u53ef\u64a4\u9500\u3002",
            "\u5f53\u524d\u9ea6\u514b\u98ce\u6ca1\u6709\u53ef\u7528\u7684\u6821\u51c6\u6587\u4ef6\u2014\u2014\u6d4b\u91cf\u5c06\u4e0d\u505a\u6821\u51c6\u3002",
        ),
        RefCalStrings(
            "\u7528\u53c2\u8003\u9ea6\u514b\u98ce\u751f\u6210\u6821\u51c6",
            "\u5728\u540c\u4e00\u4f4d\u7f6e\u5206\u522b\u7528\u5df2\u6821\u51c6\u9ea6\u514b\u98ce\u548c\u624b\u673a\u9ea6\u514b\u98ce\u6d4b\u4e00\u6b21\uff0c\u4e24\u8005\u4e4b\u5dee\u5373\u4e3a\u624b\u673a\u9ea6\u514b\u98ce\u7684\u6821\u51c6\u6587\u4ef6\u3002",
            "\u7528\u53c2\u8003\u9ea6\u514b\u98ce\u6821\u51c6",
            "\u6709\u5df2\u6821\u51c6\u7684\u9ea6\u514b\u98ce\uff1f\u7528\u5b83\u6821\u51c6\u4e00\u6b21\u624b\u673a\u9ea6\u514b\u98ce\uff0c\u4ee5\u540e\u51fa\u95e8\u5c31\u4e0d\u7528\u5e26\u4e86\u3002",
            "\u9700\u8981\u540c\u65f6\u8fde\u63a5\u4e24\u53ea\u9ea6\u514b\u98ce\uff1a\u4e00\u53ea\u4f5c\u53c2\u8003\u7684\u5df2\u6821\u51c6\u9ea6\u514b\u98ce\uff0c\u4ee5\u53ca\u5f85\u6821\u51c6\u7684\u90a3\u53ea\u3002\u8bf7\u5148\u63d2\u5165\u4f60\u7684\u6d4b\u91cf\u9ea6\u514b\u98ce\u3002",
            "\u5f53\u524d\u8fde\u63a5\u7684\u9ea6\u514b\u98ce\u4e2d\uff0c\u6ca1\u6709\u4efb\u4f55\u4e00\u53ea\u7ed1\u5b9a\u4e86\u6821\u51c6\u6587\u4ef6\uff0c\u56e0\u6b64\u6ca1\u6709\u53ef\u4f5c\u57fa\u51c6\u7684\u5bf9\u8c61\u3002\u8bf7\u5148\u5bfc\u5165\u6821\u51c6\u6587\u4ef6\u5e76\u628a\u5b83\u7ed1\u5b9a\u5230\u6240\u63cf\u8ff0\u7684\u90a3\u53ea\u9ea6\u514b\u98ce\u2014\u2014\u672a\u7ed1\u5b9a\u7684\u6587\u4ef6\u4e0d\u80fd\u4f5c\u57fa\u51c6\uff0c\u56e0\u4e3a\u65e0\u6cd5\u786e\u5b9a\u5b83\u5c5e\u4e8e\u54ea\u53ea\u9ea6\u514b\u98ce\u3002",
            "\u58f0\u955c\u4f1a\u901a\u8fc7\u4f60\u5728\u4e0b\u65b9\u9009\u62e9\u7684\u97f3\u7bb1\u64ad\u653e\u7c89\u7ea2\u566a\u58f0\uff0c\u4e24\u6b21\u91c7\u96c6\u4f7f\u7528\u5b8c\u5168\u76f8\u540c\u7684\u7535\u5e73\u3002\u8bf7\u628a\u8fd9\u53ea\u97f3\u7bb1\u653e\u7a33\u2014\u2014\u79fb\u52a8\u7684\u662f\u624b\u673a\uff0c\u97f3\u7bb1\u4e0d\u80fd\u52a8\u3002\u4fdd\u6301\u73af\u5883\u5b89\u9759\uff0c\u4e24\u6b21\u91c7\u96c6\u4e4b\u95f4\u4e0d\u8981\u8c03\u6574\u97f3\u91cf\u3002",
            "\u6d4b\u8bd5\u4fe1\u53f7\u4ece\u54ea\u91cc\u64ad\u653e",
            "\u8bf7\u9009\u62e9\u4e00\u4e2a\u5916\u63a5\u97f3\u7bb1\u3002\u4e24\u6b21\u91c7\u96c6\u4e4b\u95f4\u624b\u673a\u8981\u79fb\u52a8\uff0c\u7528\u672c\u673a\u626c\u58f0\u5668\u4f1a\u8ba9\u58f0\u6e90\u8ddf\u7740\u624b\u673a\u4e00\u8d77\u52a8\uff0c\u6bd4\u8f83\u5c31\u5931\u53bb\u610f\u4e49\u4e86\u3002",
            "\u53c2\u8003\u9ea6\u514b\u98ce\uff08\u5df2\u6821\u51c6\u7684\u90a3\u53ea\uff09",
            "\u5f85\u6821\u51c6\u7684\u9ea6\u514b\u98ce",
            "\u53c2\u8003\u9ea6\u514b\u98ce\u6ca1\u6709\u53ef\u7528\u7684\u6821\u51c6\u6587\u4ef6\u3002\u7ed3\u679c\u53ea\u53cd\u6620\u4e24\u53ea\u9ea6\u514b\u98ce\u4e4b\u95f4\u7684\u5dee\u5f02\uff0c\u53c2\u8003\u9ea6\u514b\u98ce\u81ea\u8eab\u7684\u8bef\u5dee\u4f1a\u88ab\u4e00\u5e76\u7ee7\u627f\u3002",
            "\u5f00\u59cb", "\u7b2c 1 \u6b65\u2014\u2014\u53c2\u8003\u9ea6\u514b\u98ce",
            "\u628a %s \u62ff\u5230\u6d4b\u91cf\u70b9\uff0c\u5bf9\u51c6\u58f0\u6e90\u5e76\u4fdd\u6301\u4e0d\u52a8\u3002\u8bb0\u4f4f\u8fd9\u4e2a\u4f4d\u7f6e\uff0c\u7b2c 2 \u6b65\u5fc5\u987b\u5b8c\u5168\u4e00\u81f4\u3002",
            "\u7b2c 2 \u6b65\u2014\u2014\u5f85\u6821\u51c6\u9ea6\u514b\u98ce",
            "\u73b0\u5728\u628a %s \u653e\u5230\u5b8c\u5168\u76f8\u540c\u7684\u4f4d\u7f6e\u548c\u671d\u5411\uff0c\u58f0\u6e90\u4fdd\u6301\u64ad\u653e\u3002",
            "\u5f00\u59cb\u91c7\u96c6", "\u91c7\u96c6\u4e2d\u2014\u2014\u8bf7\u4fdd\u6301\u4e0d\u52a8\u2026",
            "\u751f\u6210\u7684\u6821\u51c6\u66f2\u7ebf",
            "\u6700\u5927\u504f\u5dee\uff1a\u00b1%.1f dB\u3002\u624b\u673a\u9ea6\u514b\u98ce\u5728\u9891\u6bb5\u4e24\u7aef\u901a\u5e38\u6709 3\u201310 dB \u504f\u5dee\uff1b\u82e5\u66f2\u7ebf\u8fc7\u4e8e\u5e73\u76f4\uff0c\u591a\u534a\u662f\u4e24\u6b21\u91c7\u96c6\u4f4d\u7f6e\u6ca1\u5bf9\u9f50\u3002",
            "\u5df2\u4ece\u53c2\u8003\u9ea6\u514b\u98ce\u7ee7\u627f\u7075\u654f\u5ea6\uff1a%.2f dB\u2014\u2014\u7528\u8fd9\u53ea\u9ea6\u514b\u98ce\u65f6\u58f0\u538b\u8ba1\u53ef\u8bfb\u51fa\u7edd\u5bf9\u503c\u3002",
            "%s\uff08\u6e90\u81ea %s\uff09", "\u4fdd\u5b58\u5e76\u7ed1\u5b9a\u5230\u8be5\u9ea6\u514b\u98ce",
            "\u91cd\u65b0\u6d4b\u91cf",
            "\u5df2\u4fdd\u5b58\u4e3a\u300c%s\u300d\u5e76\u7ed1\u5b9a\u5230\u8be5\u9ea6\u514b\u98ce\u2014\u2014\u4eca\u540e\u53ea\u8981\u5b83\u5728\u5f55\u97f3\u5c31\u4f1a\u81ea\u52a8\u542f\u7528\u3002",
            "\u4e3a\u4ec0\u4e48\u5206\u4e24\u6b65\u800c\u4e0d\u662f\u540c\u65f6\u5f55\u4e24\u53ea\u9ea6\u514b\u98ce\uff1a\u4e24\u53ea\u9ea6\u514b\u98ce\u4e0d\u53ef\u80fd\u5360\u636e\u540c\u4e00\u70b9\uff0c\u800c\u4ec5\u51e0\u5398\u7c73\u7684\u95f4\u8ddd\u5728\u4e24\u5343\u8d6b\u5179\u4ee5\u4e0a\u5c31\u4f1a\u8ba9\u6bd4\u8f83\u5931\u6548\u3002\u7a33\u5b9a\u7684\u566a\u58f0\u58f0\u6e90\u8ba9\u5148\u540e\u4e24\u6b21\u91c7\u96c6\u5728\u7edf\u8ba1\u4e0a\u7b49\u4ef7\uff0c\u56e0\u6b64\u5206\u6b65\u91c7\u96c6\u624d\u662f\u51c6\u786e\u505a\u6cd5\uff0c\u5e76\u975e\u5c06\u5c31\u3002",
            "\u7cfb\u7edf\u628a\u5f55\u97f3\u8def\u7531\u5230\u4e86\u53e6\u4e00\u53ea\u9ea6\u514b\u98ce\uff0c\u7ed3\u679c\u5c06\u63cf\u8ff0\u9519\u8bef\u7684\u5bf9\u8c61\u3002\u8bf7\u62d4\u63d2\u4e00\u6b21\uff0c\u6216\u5173\u95ed\u4ecd\u5728\u5360\u7528\u9ea6\u514b\u98ce\u7684\u5e94\u7528\u3002",
            "\u51e0\u4e4e\u6ca1\u6709\u91c7\u96c6\u5230\u4fe1\u53f7\u3002\u8bf7\u8c03\u5927\u58f0\u6e90\u97f3\u91cf\uff0c\u6216\u9760\u8fd1\u4e00\u4e9b\u3002",
            "\u8f93\u5165\u8fc7\u8f7d\u3002\u8bf7\u8c03\u5c0f\u58f0\u6e90\u97f3\u91cf\uff0c\u6216\u8fdc\u79bb\u4e00\u4e9b\u3002",
            "\u4e24\u6b21\u91c7\u96c6\u5dee\u5f02\u8fc7\u5927\uff0c\u4e0d\u53ef\u80fd\u662f\u540c\u4e00\u58f0\u573a\u2014\u2014\u53ef\u80fd\u9ea6\u514b\u98ce\u79fb\u52a8\u4e86\u3001\u58f0\u6e90\u53d8\u4e86\uff0c\u6216\u6709\u4e1c\u897f\u6321\u4f4f\u4e86\u62fe\u97f3\u5b54\u3002\u8bf7\u91cd\u65b0\u6d4b\u91cf\u3002",
        ),
        PipelineStrings(
            "\u6d4b\u91cf\u6d41\u7a0b",
            "\u63a2\u6d4b \u2192 \u7535\u5e73 \u2192 \u626b\u9891 \u2192 \u5e73\u5747 \u2192 \u53bb\u566a \u2192 \u5e73\u6ed1 \u2192 \u95e8\u63a7",
            "\u5168\u90e8\u81ea\u52a8", "\u81ea\u52a8", "\u5f00", "\u5173",
            "\u6b64\u73af\u8282\u4e3a VIP \u529f\u80fd\uff0c\u5176\u4f59\u6d41\u7a0b\u4e0d\u53d7\u5f71\u54cd\u2014\u2014\u89e3\u9501 VIP \u540e\u5373\u53ef\u542f\u7528\u3002",
            "\u8f93\u5165\u8fc7\u8f7d\uff08\u524a\u6ce2\uff09",
            "\u6d4b\u8bd5\u8109\u51b2\u8ba9\u9ea6\u514b\u98ce\u8fc7\u8f7d\uff0c\u7ed3\u679c\u4f1a\u5931\u771f\u3002\u8bf7\u964d\u4f4e\u97f3\u91cf\u540e\u91cd\u8bd5\u3002",
            "\u4fe1\u53f7\u504f\u5f31",
            "\u6d4b\u8bd5\u4fe1\u53f7\u4ec5\u9ad8\u51fa\u73af\u5883\u566a\u58f0 %d dB\u3002\u626b\u9891\u6cd5\u80fd\u6392\u9664\u5931\u771f\u4f46\u6392\u9664\u4e0d\u4e86\u73af\u5883\u566a\u58f0\u2014\u2014\u8bf7\u8c03\u5927\u97f3\u91cf\u6216\u8ba9\u623f\u95f4\u66f4\u5b89\u9759\u3002",
            "\u7535\u5e73\u68c0\u67e5",
            "\u63a2\u6d4b\u4fe1\u566a\u6bd4\uff1a%d dB\u3002\u8fbe\u5230 20 dB \u4ee5\u4e0a\u5373\u53ef\u83b7\u5f97\u53ef\u9760\u6d4b\u91cf\u3002",
            "\u97f3\u91cf \u221215% \u5e76\u91cd\u8bd5", "\u97f3\u91cf +15% \u5e76\u91cd\u8bd5",
            "\u4ecd\u8981\u6d4b\u91cf", "\u7ee7\u7eed",
            "\u5f55\u97f3\u7535\u5e73\u8fc7\u4f4e\u2014\u2014\u8bf7\u8c03\u5927\u58f0\u6e90\u97f3\u91cf\uff0c\u6216\u8ba9\u624b\u673a\u9760\u8fd1\u58f0\u6e90\uff0c\u624d\u80fd\u5f97\u5230\u53ef\u7528\u7684\u6d4b\u91cf\u3002",
            "\u6587\u4ef6\u5206\u6790\u65e0\u9700\u5b9e\u65f6\u91c7\u96c6\u6d41\u7a0b\u3002",
            "\u81ea\u52a8\uff08%d \u79d2\uff09", "\u7b2c %1\$d/%2\$d \u6b21\u626b\u9891", "\u4fe1\u566a\u6bd4",
            "%d \u6b21\u626b\u9891", "%d Hz \u54fc\u58f0",
            "\u68c0\u6d4b\u5230 %d Hz \u5de5\u9891\u54fc\u58f0\u2014\u2014\u6765\u81ea\u5f53\u5730\u7535\u7f51\u9891\u7387\u7684\u7535\u6c14\u5e72\u6270\uff08\u4e2d\u56fd\u7b49\u4e3a 50 Hz\uff0c\u7f8e\u6d32\u4e3a 60 Hz\uff09\uff0c\u901a\u5e38\u7531\u5145\u7535\u5668\u6216\u63a5\u5730\u73af\u8def\u5f15\u5165\uff0c\u5e76\u975e\u97f3\u7bb1\u672c\u8eab\u3002\u5176\u80fd\u91cf\u5df2\u4ece\u5931\u771f\u4f30\u7b97\u4e2d\u6263\u9664\uff1b\u62d4\u6389\u5145\u7535\u5668\u3001\u8ba9\u97f3\u9891\u7ebf\u8fdc\u79bb\u7535\u6e90\u7ebf\u901a\u5e38\u5373\u53ef\u6d88\u9664\u3002",
            "\uff08\u7f13\u5b58\uff09",
            "\u8be5\u8bbe\u5907\u7684\u94fe\u8def\u5ef6\u8fdf\u4e0e\u7f13\u5b58\u503c\u4e0d\u7b26\u2014\u2014\u7f13\u5b58\u5df2\u66f4\u65b0\u3002\u82e5\u66f2\u7ebf\u5f02\u5e38\uff0c\u8bf7\u91cd\u65b0\u6d4b\u91cf\u3002",
            StageText(
                "\u5ef6\u8fdf\u63a2\u6d4b",
                "\u5728\u6b63\u5f0f\u626b\u9891\u524d\u7528\u4e00\u5c0f\u6bb5\u6d4b\u8bd5\u8109\u51b2\u6d4b\u51fa\u8f93\u51fa\u94fe\u8def\u7684\u5ef6\u8fdf\u2014\u2014\u84dd\u7259\u97f3\u7bb1\u7684\u5ef6\u8fdf\u4ece 100 \u5230 400 \u591a\u6beb\u79d2\u4e0d\u7b49\uff0c\u63a2\u6d4b\u540e\u5f55\u97f3\u7a97\u53e3\u5c31\u80fd\u7cbe\u786e\u5339\u914d\u4f60\u7684\u8bbe\u5907\u3002\u5173\u95ed\u540e\u6539\u7528\u56fa\u5b9a\u52a0\u957f\u7684\u5f55\u97f3\u5c3e\u5df4\uff08\u65e7\u7248\u884c\u4e3a\uff09\u3002",
            ),
            StageText(
                "\u7535\u5e73\u68c0\u67e5",
                "\u6b63\u5f0f\u626b\u9891\u524d\u5148\u68c0\u67e5\u63a2\u6d4b\u5f55\u97f3\uff1a\u524a\u6ce2\u8bf4\u660e\u97f3\u91cf\u8fc7\u9ad8\uff0c\u4fe1\u566a\u6bd4\u8fc7\u4f4e\u8bf4\u660e\u73af\u5883\u566a\u58f0\u4f1a\u6df9\u6ca1\u6d4b\u91cf\u2014\u2014\u81ea\u52a8\u6a21\u5f0f\u4f1a\u63d0\u524d\u62e6\u622a\u5e76\u63d0\u4f9b\u4e00\u952e\u8c03\u97f3\u91cf\uff0c\u514d\u5f97\u767d\u6d4b\u4e00\u6b21\u3002\u5f00=\u6bcf\u6b21\u90fd\u5148\u663e\u793a\u7535\u5e73\u62a5\u544a\uff1b\u5173=\u8df3\u8fc7\u68c0\u67e5\u3002\u539f\u7406\uff1a\u626b\u9891\u6cd5\u80fd\u6392\u9664\u5931\u771f\uff0c\u4f46\u6392\u9664\u4e0d\u4e86\u7a33\u6001\u73af\u5883\u566a\u58f0\uff0c\u4fe1\u566a\u6bd4\u4e0b\u9650\u7531\u623f\u95f4\u51b3\u5b9a\uff08M\u00fcller & Massarani, AES 2001\uff09\u3002",
            ),
            StageText(
                "\u626b\u9891\u957f\u5ea6",
                "\u51b3\u5b9a\u6d4b\u8bd5\u626b\u9891\u7684\u65f6\u957f\u3002\u81ea\u52a8\u6a21\u5f0f\u6839\u636e\u5b9e\u6d4b\u73af\u5883\u566a\u58f0\u5728 1\u30012\u30015 \u79d2\u4e2d\u9009\u62e9\u2014\u2014\u5b89\u9759\u623f\u95f4\u7528\u77ed\u626b\u9891\uff0c\u5435\u95f9\u73af\u5883\u7528\u957f\u626b\u9891\u3002\u626b\u9891\u65f6\u957f\u6bcf\u7ffb\u500d\uff0c\u4fe1\u566a\u6bd4\u7ea6\u63d0\u5347 3 dB\uff08M\u00fcller & Massarani, AES 2001\uff09\u3002",
            ),
            StageText(
                "\u5e73\u5747",
                "\u8fde\u7eed\u6700\u591a\u6d4b\u91cf\u4e09\u6b21\u5e76\u5bf9\u66f2\u7ebf\u53d6\u5e73\u5747\u2014\u2014\u968f\u673a\u566a\u58f0\u4e92\u76f8\u62b5\u6d88\uff0c\u97f3\u7bb1\u7684\u771f\u5b9e\u54cd\u5e94\u4fdd\u7559\u3002\u81ea\u52a8\u6a21\u5f0f\u5728\u6700\u8fd1\u4e24\u6b21\u66f2\u7ebf\u5dee\u5f02\u5c0f\u4e8e 0.8 dB \u65f6\u63d0\u524d\u7ed3\u675f\uff1b\u5f00=\u56fa\u5b9a\u4e09\u6b21\uff1b\u5173=\u53ea\u6d4b\u4e00\u6b21\u3002",
            ),
            StageText(
                "\u53bb\u55e1\u58f0",
                "\u5728\u626b\u9891\u524d\u7684\u9759\u9ed8\u6bb5\u4e2d\u4fa6\u542c\u5de5\u9891\u54fc\u58f0\u2014\u2014\u5145\u7535\u5668\u548c\u5e02\u7535\u7ebf\u8def\u4e32\u5165\u5f55\u97f3\u7684 50/60 Hz \u53ca\u5176\u8c10\u6ce2\u7a84\u5cf0\u3002\u68c0\u6d4b\u5230\u65f6\u4f1a\u5728\u7ed3\u679c\u4e2d\u6807\u6ce8\uff0c\u5e76\u4ece\u5931\u771f\u4f30\u7b97\u4e2d\u6263\u9664\u5176\u566a\u58f0\u529f\u7387\uff08\u529f\u7387\u76f8\u51cf\u3001\u4e0b\u9650\u4e3a\u96f6\uff09\uff0c\u8ba9 THD \u53cd\u6620\u97f3\u7bb1\u672c\u8eab\u800c\u975e\u623f\u95f4\u3002\u5f00=\u59cb\u7ec8\u6263\u9664\u566a\u58f0\u5e95\uff1b\u5173=\u4ece\u4e0d\u6263\u9664\u3002",
            ),
            StageText(
                "\u5e73\u6ed1",
                "\u81ea\u52a8\u6a21\u5f0f\u6309\u6570\u636e\u8d28\u91cf\u9010\u9891\u6bb5\u8c03\u8282\u5e73\u6ed1\u529b\u5ea6\uff1a\u5e72\u51c0\u7684\u9891\u6bb5\u4fdd\u7559 1/12 \u500d\u9891\u7a0b\u7ec6\u8282\uff0c\u566a\u58f0\u5927\u7684\u9891\u6bb5\u5e73\u6ed1\u5230 1/3 \u500d\u9891\u7a0b\uff0c\u4e2d\u95f4\u5e73\u6ed1\u8fc7\u6e21\u3002\u626b\u9891\u6d4b\u91cf\u4ee5\u5404\u9891\u6bb5\u4fe1\u566a\u6bd4\u5224\u65ad\u8d28\u91cf\uff0c\u97f3\u4e50\u6a21\u5f0f\u4f7f\u7528\u76f8\u5e72\u6027\uff08Bendat & Piersol \u7edf\u8ba1\uff1bSmaart \u5f0f\u76f8\u5e72\u52a0\u6743\u5b9e\u8df5\uff09\u3002\u56fa\u5b9a\u7684 1/12\u20131/3 \u6863\u4f4d\u4ecd\u53ef\u624b\u52a8\u9009\u62e9\u3002",
            ),
            StageText(
                "\u53cd\u5c04\u95e8\u63a7",
                "\u5899\u9762\u3001\u5929\u82b1\u677f\u3001\u684c\u9762\u7684\u53cd\u5c04\u58f0\u6bd4\u76f4\u8fbe\u58f0\u665a\u51e0\u6beb\u79d2\u5230\u8fbe\uff0c\u4f1a\u5728\u66f2\u7ebf\u4e0a\u53e0\u52a0\u68b3\u72b6\u6ee4\u6ce2\u6ce2\u7eb9\u2014\u2014\u4f60\u770b\u5230\u7684\u5f88\u591a\u8d77\u4f0f\u5176\u5b9e\u6765\u81ea\u623f\u95f4\u800c\u975e\u97f3\u7bb1\u3002\u95e8\u63a7\u53ea\u4fdd\u7559\u8109\u51b2\u54cd\u5e94\u6700\u5f00\u59cb\u7684\u4e00\u5c0f\u6bb5\uff0c\u5728\u7b2c\u4e00\u4e2a\u5f3a\u53cd\u5c04\u5230\u8fbe\u524d\u622a\u65ad\u6d4b\u91cf\uff0c\u7ed3\u679c\u63a5\u8fd1\u97f3\u7bb1\u5728\u65e0\u53cd\u5c04\u623f\u95f4\u4e2d\u7684\u8868\u73b0\uff08\u65f6\u95f4\u9009\u901a\u81ea\u7531\u573a\u6a21\u62df\uff0cStruck & Temme, AES 1992\uff09\u3002\u4ee3\u4ef7\u662f\u77ed\u65f6\u95f4\u95e8\u65e0\u6cd5\u5206\u8fa8\u4f4e\u9891\uff1a6 \u6beb\u79d2\u7684\u95e8\u53ea\u5728\u7ea6 170 Hz \u4ee5\u4e0a\u6709\u6548\uff0c\u66f4\u4f4e\u9891\u6bb5\u4f1a\u81ea\u52a8\u6df7\u56de\u666e\u901a\u623f\u95f4\u5185\u66f2\u7ebf\u3002\u81ea\u52a8\u6a21\u5f0f\u81ea\u884c\u5bfb\u627e\u7b2c\u4e00\u4e2a\u53cd\u5c04\u5e76\u5728\u7ed3\u679c\u9875\u63d0\u4f9b\u5207\u6362\u5f00\u5173\uff1b\u5f00=\u9ed8\u8ba4\u663e\u793a\u95e8\u63a7\u89c6\u56fe\uff1b\u5173=\u4e0d\u8ba1\u7b97\u3002",
            ),
        ),
        "\u53bb\u623f\u95f4\u5316",
        "\u95e8\u63a7\u89c6\u56fe \u00b7 \u6709\u6548\u9891\u7387 \u2265 %1\$d Hz \u00b7 \u95e8 %2\$.1f ms",
        "\u53ea\u4fdd\u7559\u4ece\u97f3\u7bb1\u76f4\u63a5\u4f20\u5230\u9ea6\u514b\u98ce\u7684\u58f0\u97f3\uff0c\u4e22\u6389\u7ecf\u5899\u9762\u3001\u5730\u677f\u3001\u5929\u82b1\u677f\u53cd\u5c04\u56de\u6765\u7684\u90e8\u5206\u2014\u2014\u76f8\u5f53\u4e8e\u628a\u623f\u95f4\u201c\u51cf\u6389\u201d\uff0c\u63a5\u8fd1\u6d88\u58f0\u5ba4\u91cc\u7684\u6d4b\u91cf\u7ed3\u679c\u3002\u60f3\u5224\u65ad\u97f3\u7bb1\u672c\u8eab\u7684\u7d20\u8d28\u5c31\u6253\u5f00\u5b83\uff1b\u60f3\u77e5\u9053\u623f\u95f4\u5bf9\u58f0\u97f3\u505a\u4e86\u4ec0\u4e48\u5c31\u5173\u6389\u3002\u4f4e\u9891\u505a\u4e0d\u5230\u8fd9\u4e00\u70b9\uff1a\u4f4e\u9891\u6ce2\u957f\u6bd4\u201c\u76f4\u8fbe\u58f0\u4e0e\u7b2c\u4e00\u6b21\u53cd\u5c04\u4e4b\u95f4\u7684\u65f6\u95f4\u5dee\u201d\u8fd8\u957f\uff0c\u8fd9\u6b63\u662f\u201cXX Hz \u4ee5\u4e0a\u6709\u6548\u201d\u90a3\u4e2a\u6570\u5b57\u7684\u542b\u4e49\u3002",
        "SVIP \u89e3\u9501",
        "SVIP \u5728 VIP \u4e4b\u4e0a\u8ffd\u52a0\u7684\u662f\u5185\u7f6e AI \u52a9\u624b\uff1a\u5b83\u4f1a\u8bfb\u4f60\u7684\u6d4b\u91cf\u6570\u636e\u3001\u89e3\u91ca\u66f2\u7ebf\u7684\u542b\u4e49\u5e76\u6574\u7406\u6210\u8c03\u97f3\u62a5\u544a\u3002\u5168\u90e8\u6d4b\u91cf\u5de5\u5177\uff08\u5305\u62ec MMM \u623f\u95f4\u6821\u6b63\u5411\u5bfc\u4e0e\u5931\u771f\u611f\u77e5\u7684\u81ea\u52a8 EQ\uff09\u5df2\u5305\u542b\u5728 VIP \u4e2d\u3002\u65b9\u6848\u8be6\u89c1 plans.example\u3002",
        "\u5931\u771f\u611f\u77e5", "\u589e\u76ca\u53d7\u9650\uff1a\u8be5\u9891\u6bb5\u5931\u771f\u504f\u9ad8",
        "\u4f4e\u4e8e\u97f3\u7bb1\u4f4e\u9891\u4e0b\u9650",
        "%d Hz \u4ee5\u4e0b\u4e0d\u505a\u63d0\u5347\u2014\u2014\u97f3\u7bb1\u5728\u6b64\u4ee5\u4e0b\u81ea\u7136\u6eda\u964d\uff0cEQ \u65e0\u6cd5\u9020\u51fa\u5355\u5143\u53d1\u4e0d\u51fa\u7684\u58f0\u97f3\u3002",
        "VIP\uff1a\u5931\u771f\u611f\u77e5\u7684\u589e\u76ca\u9650\u5236", "\u623f\u95f4\u6821\u6b63 (MMM)",
        "\u624b\u6301\u624b\u673a\u5728\u542c\u97f3\u533a\u7f13\u6162\u79fb\u52a8\uff0c\u4e3a\u6574\u4e2a\u533a\u57df\u751f\u6210\u623f\u95f4\u6821\u6b63 EQ\u3002",
        "\u529f\u80fd\u8bf4\u660e\n\u7528\u79fb\u52a8\u9ea6\u514b\u98ce\u6cd5\uff08MMM\uff09\u751f\u6210\u623f\u95f4\u6821\u6b63 EQ\uff1a\u97f3\u7bb1\u64ad\u653e\u7c89\u7ea2\u566a\u58f0\uff0c\u4f60\u624b\u6301\u624b\u673a\u5728\u542c\u97f3\u533a\u7f13\u6162\u79fb\u52a8\uff0c\u5e94\u7528\u5bf9\u7a7a\u95f4\u4e2d\u7684\u9891\u8c31\u505a\u5e73\u5747\u3002REW\u3001WiiM \u7b49\u540c\u7c7b\u5de5\u5177\u4f7f\u7528\u540c\u6837\u7684\u65b9\u6cd5\u3002\n\n" +
            "\u4e3a\u4ec0\u4e48\u8981\u79fb\u52a8\u9ea6\u514b\u98ce\n" +
            "\u5355\u70b9\u6d4b\u91cf\u8bb0\u5f55\u7684\u662f\u90a3\u4e2a\u4f4d\u7f6e\u4e0a\u623f\u95f4\u7684\u5cf0\u8c37\u2014\u2014\u7167\u7740\u5b83\u6821\u6b63\u53ef\u80fd\u8ba9\u5176\u4ed6\u4f4d\u7f6e\u66f4\u7cdf\uff08\u6df1\u8c37\u4e0e\u4f4d\u7f6e\u5f3a\u76f8\u5173\uff0c\u4e5f\u65e0\u6cd5\u7528 EQ \u8865\u56de\uff09\u3002\u7a7a\u95f4\u5e73\u5747\u628a\u8fd9\u4e9b\u5c40\u90e8\u6548\u5e94\u62b9\u5e73\uff0c\u6821\u6b63\u7ed3\u679c\u5bf9\u6574\u4e2a\u542c\u97f3\u533a\u6709\u6548\uff0c\u800c\u4e0d\u662f\u53ea\u5bf9\u4e00\u4e2a\u7687\u5e1d\u4f4d\u3002\n\n" +
            "\u4f7f\u7528\u65b9\u6cd5\u2014\u2014\u53ea\u9700\u4e09\u6b65\n" +
            "1. \u5f00\u59cb\uff1a\u7c89\u7ea2\u566a\u58f0\u901a\u8fc7\u5f53\u524d\u8f93\u51fa\u8bbe\u5907\u64ad\u653e\uff08\u84dd\u7259\u4e5f\u53ef\u4ee5\uff09\u3002\n" +
            "2. \u79fb\u52a8\uff1a\u624b\u673a\u4ee5\u7ea6\u6bcf\u79d2 10 \u5398\u7c73\u7684\u901f\u5ea6\uff0c\u5728\u4f60\u5e73\u65f6\u5934\u90e8\u6240\u5728\u7684\u533a\u57df\u753b\u5927\u5708\u79fb\u52a8\uff0c\u9ad8\u4f4e\u4f4d\u7f6e\u4e5f\u8981\u53d8\u5316\uff0c\u6301\u7eed 20\u201345 \u79d2\uff1b45 \u79d2\u540e\u81ea\u52a8\u505c\u6b62\u3002\n" +
            "3. \u5b8c\u6210\uff1a\u5f97\u5230\u7a7a\u95f4\u5e73\u5747\u7684\u623f\u95f4\u5185\u66f2\u7ebf\u4e0e\u5fae\u5fae\u4e0b\u503e\u7684\u76ee\u6807\u66f2\u7ebf\u5bf9\u6bd4\uff0c\u4ee5\u53ca\u53ef\u76f4\u63a5\u4f7f\u7528\u7684\u53c2\u91cf EQ \u5217\u8868\uff08\u53ef\u590d\u5236\u6216\u5bfc\u51fa EQ APO \u683c\u5f0f\uff09\u3002\n\n" +
            "\u5c0f\u8d34\u58eb\n" +
            "\u2022 \u4e0d\u8981\u906e\u6321\u9ea6\u514b\u98ce\uff0c\u8fdc\u79bb\u8eab\u4f53\uff0c\u6d4b\u91cf\u65f6\u4e0d\u8981\u8bf4\u8bdd\u3002\n" +
            "\u2022 \u4e0b\u503e\u76ee\u6807\uff08\u623f\u95f4\u66f2\u7ebf\uff09\u5728\u623f\u95f4\u91cc\u542c\u611f\u81ea\u7136\u2014\u2014\u5b8c\u5168\u5e73\u76f4\u7684\u623f\u95f4\u5185\u54cd\u5e94\u901a\u5e38\u504f\u8584\u4eae\u3002\n" +
            "\u2022 \u5728 DSP/\u64ad\u653e\u5668\u4e2d\u5e94\u7528 EQ \u540e\uff0c\u518d\u6d4b\u4e00\u6b21\u9a8c\u8bc1\u6548\u679c\u3002",
        "\u7b2c %d/3 \u6b65",
        "\u5c06\u901a\u8fc7\u5f53\u524d\u8f93\u51fa\u8bbe\u5907\u64ad\u653e\u7c89\u7ea2\u566a\u58f0\u3002\u64ad\u653e\u671f\u95f4\u624b\u6301\u624b\u673a\u5728\u542c\u97f3\u533a\u7f13\u6162\u79fb\u52a8\uff0c\u5e94\u7528\u4f1a\u5bf9\u7a7a\u95f4\u4e2d\u7684\u58f0\u97f3\u53d6\u5e73\u5747\uff0c\u7ed9\u51fa\u9002\u5408\u6574\u4e2a\u542c\u97f3\u533a\uff08\u800c\u975e\u5355\u4e00\u4f4d\u7f6e\uff09\u7684\u623f\u95f4 EQ \u5efa\u8bae\u3002",
        "\u5f00\u59cb\u64ad\u653e\u5e76\u6d4b\u91cf",
        "\u624b\u673a\u4ee5\u7ea6 10 cm/s \u7f13\u6162\u753b\u5927\u5708\u79fb\u52a8\uff0c\u8986\u76d6\u6574\u4e2a\u542c\u97f3\u533a\uff0c\u9ad8\u5ea6\u4e5f\u8981\u53d8\u5316\u300245 \u79d2\u540e\u81ea\u52a8\u505c\u6b62\u3002",
        "%1\$d \u79d2 / %2\$d \u79d2", "\u5b8c\u6210\uff0c\u751f\u6210 EQ",
        "\u7a7a\u95f4\u5e73\u5747\u7684\u623f\u95f4\u5185\u54cd\u5e94 vs \u5fae\u4e0b\u503e\u76ee\u6807 \u00b7 \u4e0b\u65b9 EQ \u9762\u5411\u6574\u4e2a\u542c\u97f3\u533a\u4f18\u5316\uff0c\u800c\u975e\u5355\u4e00\u7687\u5e1d\u4f4d",
        "\u5e73\u5747\uff08\u623f\u95f4\u5185\uff09", "\u5f53\u524d",
        "\u6d45\u8272\u7ebf\uff1a\u9ea6\u514b\u98ce\u6b64\u523b\u6240\u5728\u4f4d\u7f6e\u542c\u5230\u7684\u9891\u54cd\u2014\u2014\u5b83\u4f1a\u4e0d\u505c\u8df3\u52a8\uff0c\u56e0\u4e3a\u623f\u95f4\u91cc\u6bcf\u4e2a\u4f4d\u7f6e\u7684\u6d4b\u91cf\u7ed3\u679c\u90fd\u4e0d\u4e00\u6837\u3002\u6df1\u8272\u7ebf\uff1a\u4f60\u5df2\u7ecf\u8d70\u8fc7\u7684\u6240\u6709\u4f4d\u7f6e\u7684\u7d2f\u8ba1\u5e73\u5747\u3002\u8fd9\u6761\u5e73\u5747\u7ebf\u4ee3\u8868\u7684\u662f\u6574\u4e2a\u8046\u542c\u533a\u57df\u7684\u623f\u95f4\u54cd\u5e94\uff0c\u800c\u4e0d\u662f\u67d0\u4e00\u4e2a\u5ea7\u4f4d\uff0c\u6821\u6b63\u5c31\u662f\u57fa\u4e8e\u5b83\u751f\u6210\u7684\u3002\u6301\u7eed\u8d70\u52a8\uff0c\u76f4\u5230\u6df1\u8272\u7ebf\u57fa\u672c\u4e0d\u518d\u53d8\u5316\u3002",
        "\u6d45\u8272\u7ebf\uff1a\u521a\u521a\u6d4b\u5f97\u7684\u623f\u95f4\u5e73\u5747\u54cd\u5e94\u3002\u6df1\u8272\u7ebf\uff1a\u5957\u7528\u4e0b\u65b9 EQ \u4e4b\u540e\u9884\u8ba1\u7684\u6548\u679c\u3002\u6821\u6b63\u53ea\u4f1a\u538b\u4f4e\u5cf0\u503c\u3001\u5e76\u8f7b\u5fae\u62ac\u5347\u8f83\u6d45\u7684\u51f9\u9677\u2014\u2014\u5f88\u6df1\u7684\u51f9\u9677\u662f\u623f\u95f4\u5728\u8be5\u4f4d\u7f6e\u7684\u81ea\u6211\u62b5\u6d88\uff0c\u518d\u600e\u4e48\u52a0\u589e\u76ca\u4e5f\u586b\u4e0d\u5e73\uff0c\u6240\u4ee5\u523b\u610f\u4e0d\u53bb\u52a8\u5b83\u3002",
        "\u623f\u95f4\u6821\u6b63", "\u5f53\u524d\u6d4b\u91cf(\u672a\u4fdd\u5b58)",
        "\u672a\u4fdd\u5b58\u7684\u6d4b\u91cf",
        "\u6b63\u5728\u4f7f\u7528\u5f53\u524d\u672a\u4fdd\u5b58\u7684\u6d4b\u91cf,\u53ef\u5230\u6d4b\u91cf\u9875\u4fdd\u5b58\u4ee5\u957f\u671f\u4fdd\u7559\u3002",
        "\u62d6\u5230\u67d0\u4e2a\u8bbe\u5907\u4e0a\u5373\u53ef\u79fb\u52a8\u3002", "\u4f1a\u8bdd\u5217\u8868",
        "\u4e0e AI \u8ba8\u8bba",
        "\u4f1a\u5148\u5b8c\u6210\u914d\u7f6e\u5411\u5bfc\uff0c\u672c\u6b21\u6d4b\u91cf\u5c06\u81ea\u52a8\u9644\u4e0a\u3002",
        "\u6211\u521a\u5b8c\u6210\u4e86\u4e00\u6b21\u6d4b\u91cf\u300c%s\u300d\uff0c\u6570\u636e\u5df2\u9644\u52a0\u5230\u672c\u4f1a\u8bdd\uff0c\u8bf7\u5e2e\u6211\u5206\u6790\u4e00\u4e0b\u3002",
        "\u786e\u8ba4\u5bc6\u7801", "\u4e24\u6b21\u8f93\u5165\u7684\u5bc6\u7801\u4e0d\u4e00\u81f4\u3002",
        "\u81f3\u5c11 6 \u4f4d\u3002", "\u663e\u793a\u5bc6\u7801", "\u9690\u85cf\u5bc6\u7801",
        "%d \u79d2\u540e\u91cd\u53d1", "\u9a8c\u8bc1\u7801 15 \u5206\u949f\u5185\u6709\u6548\u3002",
        "\u8bbe\u7f6e\u65b0\u5bc6\u7801\u540e\uff0c\u60a8\u5728\u5176\u4ed6\u8bbe\u5907\u4e0a\u7684\u767b\u5f55\u4f1a\u9000\u51fa\u3002",
        "\u4fee\u6539\u5bc6\u7801",
        "\u9a8c\u8bc1\u7801\u5c06\u53d1\u9001\u5230\u60a8\u8d26\u53f7\u7684\u90ae\u7bb1\u3002",
        "\u5bc6\u7801\u5df2\u4fee\u6539\uff0c\u5176\u4ed6\u8bbe\u5907\u5df2\u9000\u51fa\u767b\u5f55\u3002",
        "\u6635\u79f0",
        "1\u201324 \u4e2a\u5b57\u7b26\uff0c\u4e0d\u80fd\u5305\u542b @\u3002\u8bbe\u7f6e\u540e\u5c06\u4ee3\u66ff\u90ae\u7bb1\u663e\u793a\u3002",
        "\u4fdd\u5b58", "\u6635\u79f0\u5df2\u4fdd\u5b58\u3002",
        "\u6635\u79f0\u9700\u4e3a 1\u201324 \u4e2a\u5b57\u7b26\uff0c\u4e14\u4e0d\u80fd\u5305\u542b @\u3002",
        "\u6c38\u4e0d\u8fc7\u671f \u00b7 \u6bcf\u6708\u989d\u5ea6\u7528\u5b8c\u540e\u624d\u5f00\u59cb\u6263\u51cf\u3002",
        "\u6bcf\u6708 1 \u65e5\u91cd\u7f6e \u00b7 \u672a\u7528\u5b8c\u4e0d\u7d2f\u79ef\u5230\u4e0b\u6708\u3002",
        "\u6bcf\u65e5 0 \u70b9\uff08UTC+8\uff09\u91cd\u7f6e\u3002",
        UpdateStrings(
            "\u53d1\u73b0\u65b0\u7248\u672c %s", "\u5927\u5c0f",
            "\u5f53\u524d\u7248\u672c\u5df2\u505c\u6b62\u652f\u6301\uff0c\u8bf7\u66f4\u65b0\u540e\u7ee7\u7eed\u4f7f\u7528\u3002",
            "\u7acb\u5373\u66f4\u65b0", "\u7a0d\u540e", "\u540e\u53f0\u7ee7\u7eed", "\u53d6\u6d88",
            "\u6b63\u5728\u4e0b\u8f7d\u2026", "\u6b63\u5728\u6821\u9a8c\u5b89\u88c5\u5305\u2026",
            "\u4e0b\u8f7d\u5b8c\u6210\uff0c\u70b9\u51fb\u5b89\u88c5\u3002", "\u5b89\u88c5",
            "\u5b89\u88c5\u5305\u6821\u9a8c\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u4e0b\u8f7d\u3002",
            "\u4e0b\u8f7d\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u540e\u91cd\u8bd5\u3002",
            "\u4e0b\u8f7d\u5df2\u6682\u505c\u3002", "\u91cd\u8bd5", "\u5173\u95ed", "\u68c0\u67e5\u66f4\u65b0",
            "\u6b63\u5728\u68c0\u67e5\u2026", "\u5df2\u662f\u6700\u65b0\u7248\u672c\u3002",
            "\u68c0\u67e5\u66f4\u65b0\u5931\u8d25\u3002", "\u53d1\u73b0\u65b0\u7248\u672c %s", "\u4e0b\u8f7d",
            "\u7ee7\u7eed\u4e0b\u8f7d", "\u7ee7\u7eed\u4e0b\u8f7d\u66f4\u65b0\u2026",
            "\u5141\u8bb8\u5b89\u88c5\u5e94\u7528",
            "\u5b89\u88c5\u66f4\u65b0\u9700\u8981\u5141\u8bb8\u58f0\u955c\u5b89\u88c5\u5e94\u7528\u3002\u70b9\u51fb\u300c\u53bb\u8bbe\u7f6e\u300d\u6253\u5f00\u5f00\u5173\uff0c\u7136\u540e\u8fd4\u56de\u91cd\u8bd5\u3002",
            "\u53bb\u8bbe\u7f6e", "\u672c\u7248\u672c\u66f4\u65b0\u5185\u5bb9",
        ),
    ),
)

/**
 * The composition local falls back to EnStrings when no provider is present, so a composable read
 * outside any provider (for example in a preview) gets English instead of failing.
 * staticCompositionLocalOf does not track individual reads. Providing a different AppStrings, such
 * as on a language switch, recomposes everything below the provider rather than only the readers.
 * That cost fits values that change as rarely as the UI language, and it makes reads cheaper than
 * with compositionLocalOf.
 */
val LocalStrings: ProvidableCompositionLocal<AppStrings> = staticCompositionLocalOf { EnStrings }

/**
 * Only the exact, case-sensitive codes "en" and "zh" pick a set directly. Any other value,
 * including "EN", "zh-CN" or a "system"-style choice, falls back to the JVM default locale.
 * Locale.getDefault().language is the bare ISO 639 code without region, so every Chinese variant
 * (zh-CN, zh-TW, zh-HK) yields "zh" and gets ZhStrings, and every non-Chinese locale gets English.
 * Worked example: language = "zh-CN" on a device whose default locale is en-US matches neither
 * branch, the default locale's language is "en", and the result is EnStrings. The default locale
 * is read on every call, not cached, so a later call reflects a locale that has since changed. The
 * function only chooses between the two prebuilt sets and never builds a new AppStrings, and it
 * always returns a set, never null.
 */
fun stringsFor(language: String): AppStrings = when (language) {
    "en" -> EnStrings
    "zh" -> ZhStrings
    else -> if (Locale.getDefault().language == "zh") ZhStrings else EnStrings
}
