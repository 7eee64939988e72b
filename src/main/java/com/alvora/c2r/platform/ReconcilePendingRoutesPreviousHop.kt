package com.alvora.c2r.platform
