package com.p2p.pppp_api;

/** Stand-in for the P2P library's session information (see PPCS_APIs); the app reads none of it. */
public class st_PPCS_Session {
}
